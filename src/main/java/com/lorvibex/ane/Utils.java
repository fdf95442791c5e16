/*
 * Static helpers that turn exceptions and other values into strings, and that read and write a
 * length-prefixed UTF-8 string format on Data streams.
 */
package com.lorvibex.ane;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class Utils {
    public static String ExceptionToString(Throwable exception) {
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Throwables become their full stack trace; anything else goes through String.valueOf, so null
     * becomes "null".
     */
    public static String ToString(Object value) {
        if (value instanceof Throwable) {
            return ExceptionToString((Throwable) value);
        }
        return String.valueOf(value);
    }

    /**
     * A string is its UTF-8 byte count as a big-endian int, -1 for null, then the bytes.
     */
    public static String ReadUTF8(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        // Any negative length reads as null, not only -1.
        if (length < 0) {
            return null;
        }
        // The length counts bytes, not characters: é plus one emoji is 2 + 4 = 6 bytes.
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void WriteUTF8(DataOutputStream stream, String value) throws IOException {
        if (value == null) {
            stream.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        stream.writeInt(bytes.length);
        stream.write(bytes);
    }
}
