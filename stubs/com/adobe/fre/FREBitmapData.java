/*
 * Stand-in for the AIR runtime's FREBitmapData: an ActionScript BitmapData whose pixels are 32-bit
 * ARGB words, stored little-endian (bytes B, G, R, A), readable between acquire and release.
 */
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREBitmapData extends FREObject {
    public final int width;
    public final int height;
    public final boolean transparent;
    final byte[] pixels;
    private ByteBuffer buffer;

    private FREBitmapData(int width, int height, boolean transparent) {
        super(null);
        this.width = width;
        this.height = height;
        this.transparent = transparent;
        pixels = new byte[width * height * 4];
    }

    /** fillColor holds the fill's A, R, G and B bytes. */
    public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor) {
        FREBitmapData data = new FREBitmapData(width, height, transparent);
        for (int i = 0; i < data.pixels.length; i += 4) {
            data.pixels[i] = fillColor[3];
            data.pixels[i + 1] = fillColor[2];
            data.pixels[i + 2] = fillColor[1];
            data.pixels[i + 3] = transparent ? fillColor[0] : (byte) 0xff;
        }
        return data;
    }

    public void acquire() {
        buffer = ByteBuffer.wrap(pixels);
    }

    public ByteBuffer getBits() {
        if (buffer == null) {
            throw new IllegalStateException("BitmapData is not acquired");
        }
        return buffer;
    }

    public int getLineStride32() {
        return width;
    }

    public void release() {
        buffer = null;
    }
}
