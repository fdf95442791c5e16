/*
 * Checks that WriteUTF8 and ReadUTF8 round-trip null, the empty string and text with two- and
 * four-byte UTF-8 characters, and that reading consumes exactly the bytes written.
 */
package com.lorvibex.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void utf8StringsAndNullSurviveTheRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Utils.WriteUTF8(out, null);
        Utils.WriteUTF8(out, "");
        Utils.WriteUTF8(out, "Ann \u00e9\ud83d\ude00");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertNull(Utils.ReadUTF8(in));
        assertEquals("", Utils.ReadUTF8(in));
        assertEquals("Ann \u00e9\ud83d\ude00", Utils.ReadUTF8(in));
        // read returning -1 shows nothing was left over after the three strings.
        assertEquals(-1, in.read());
    }
}
