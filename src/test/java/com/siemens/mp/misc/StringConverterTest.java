/*
 * Tests round trips between strings and fixed-length byte arrays that end at a 0xFF byte, in both
 * the GSM form and the ExEn form.
 */
package com.siemens.mp.misc;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringConverterTest {

    @Test
    public void gsmTerminatedRoundTrip() {
        byte[] t = StringConverter.StringToGsmTerminated("a\u20ac", 5);
        // The euro sign takes two bytes, 0x1b then 0x65, and the unused tail up to length 5 is
        // filled with -1.
        assertArrayEquals(new byte[] {0x61, 0x1b, 0x65, -1, -1}, t);
        assertEquals("a\u20ac", StringConverter.GsmTerminatedToString(t));
        // Decoding stops at the first -1 byte, so a leading -1 gives an empty string.
        assertEquals("", StringConverter.GsmTerminatedToString(new byte[] {-1, 0x61}));
    }

    @Test
    public void exEnTerminatedRoundTrip() {
        byte[] t = StringConverter.StringToExEnTerminated("Gr\u00fc\u00dfe", 4);
        // The length of 4 includes the terminator, so only three characters fit and the rest is
        // dropped.
        assertArrayEquals(new byte[] {'G', 'r', (byte) 0xfc, -1}, t);
        assertEquals("Gr\u00fc", StringConverter.ExEnTerminatedToString(t));
    }
}
