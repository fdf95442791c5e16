/*
 * Plain holder for a decoded image: pixel size, whether it has alpha, bytes per row, and the
 * buffer with the pixel bytes.
 */
package com.lorvibex.ane.support;

import java.nio.ByteBuffer;

public class ImageData {
    public int width;
    public int height;
    public boolean transparent;
    public int stride;
    public ByteBuffer buffer;

    public ImageData(int width, int height, boolean transparent, int stride, ByteBuffer buffer) {
        this.width = width;
        this.height = height;
        this.transparent = transparent;
        this.stride = stride;
        this.buffer = buffer;
    }
}
