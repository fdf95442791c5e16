/* Stand-in for the AIR runtime's FREByteArray: an ActionScript ByteArray, readable between acquire and release. */
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {
    byte[] bytes;
    private ByteBuffer buffer;

    FREByteArray(byte[] bytes) {
        super(null);
        this.bytes = bytes;
    }

    public static FREByteArray newByteArray() {
        return new FREByteArray(new byte[0]);
    }

    @Override
    public void setProperty(String name, FREObject value) throws FRETypeMismatchException, FRENoSuchNameException {
        // Only length is settable here, while an ActionScript ByteArray also lets position and
        // endian be set.
        if (!"length".equals(name)) {
            throw new FRENoSuchNameException(name);
        }
        bytes = Arrays.copyOf(bytes, value.getAsInt());
    }

    public void acquire() {
        buffer = ByteBuffer.wrap(bytes);
    }

    public ByteBuffer getBytes() {
        if (buffer == null) {
            throw new IllegalStateException("ByteArray is not acquired");
        }
        return buffer;
    }

    public long getLength() {
        getBytes();
        return bytes.length;
    }

    public void release() {
        buffer = null;
    }
}
