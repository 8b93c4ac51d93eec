package com.siemens.icm.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class ATStringConverterTest {

    @Test
    public void ucs2HexRoundTrip() {
        assertEquals("0048006920ac", ATStringConverter.Java2UCS2Hex("Hi\u20ac"));
        assertEquals("Hi\u20ac", ATStringConverter.UCS2Hex2Java("0048006920AC"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void ucs2HexOfBadLengthIsRefused() {
        ATStringConverter.UCS2Hex2Java("00480");
    }

    @Test
    public void gsmRoundTripWithExtensionCharacters() {
        String gsm = ATStringConverter.Java2GSM("@5\u20ac{x}");
        assertEquals("\u00005\u001be\u001b(x\u001b)", gsm);
        assertEquals("@5\u20ac{x}", ATStringConverter.GSM2Java(gsm));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nonGsmCharacterIsRefused() {
        ATStringConverter.Java2GSM("\u0416");
    }
}
