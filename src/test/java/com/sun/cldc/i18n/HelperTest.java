/*
 * Tests the character conversion helper. Its default streams and array conversions use ISO-8859-1,
 * and characters outside that set become '?'. Encoding names are matched regardless of case. An
 * unknown encoding raises UnsupportedEncodingException.
 */
package com.sun.cldc.i18n;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import org.junit.Test;

public class HelperTest {

    @Test
    public void defaultEncodingStreamsAreLatin1() throws Exception {
        Reader r = Helper.getStreamReader(new ByteArrayInputStream(new byte[] {'h', (byte) 0xE9}));
        char[] c = new char[4];
        // The reader returns only the two bytes there are, even though 4 chars were asked for, and
        // maps each byte to the char with the same value.
        assertEquals(2, r.read(c, 0, 4));
        assertEquals("h\u00e9", new String(c, 0, 2));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer w = Helper.getStreamWriter(out);
        w.write("a\u00e9\u20ac");
        w.close();
        // The euro sign has no Latin-1 byte, so it is written as '?'.
        assertArrayEquals(new byte[] {'a', (byte) 0xE9, '?'}, out.toByteArray());
    }

    @Test
    public void arrayConversionThroughTheConverterClasses() throws Exception {
        byte[] bytes = {'x', (byte) 0xFF, 'y'};
        assertEquals("x\u00ffy", new String(Helper.byteToCharArray(bytes, 0, 3)));
        assertEquals("\u00ffy", new String(Helper.byteToCharArray(bytes, 1, 2, "ISO-8859-1")));
        assertArrayEquals(new byte[] {'b', '?'}, Helper.charToByteArray("ab\u0100".toCharArray(), 1, 2, "iso-8859-1"));
        assertArrayEquals(new byte[] {'z'}, Helper.charToByteArray(new char[] {'z'}, 0, 1));
    }

    @Test(expected = UnsupportedEncodingException.class)
    public void unknownEncodingIsRefused() throws Exception {
        Helper.byteToCharArray(new byte[1], 0, 1, "NO-SUCH-CODE");
    }
}
