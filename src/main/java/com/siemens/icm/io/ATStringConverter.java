package com.siemens.icm.io;

/** 
 * The class ATStringConverter provides several methods for convert
 * strings depending on the SMS data coding scheme. 
 * Depending on the coding scheme the string arrays of SMS messages
 * shall be converted to displayable Java strings and vice versa.
 * <ul>
 * <li>The <em>GSM 7 bit default alphabet</em>: see <tt>Java2GSM</tt> and <tt>GSM2Java</tt>.</li>
 * <li>The 16 bit UCS2 encoding as a hex string: see <tt>Java2UCS2Hex</tt> and <tt>UCS2Hex2Java</tt>.</li>
 * </ul>
 */
public class ATStringConverter {
    /**
     * Returns the four-digit hex representation of a character.
     *
     * @param symbol character to convert
     */
    private static String getHexString(char symbol) {
        // toHexString gives one to four lowercase digits for a char. The switch left-pads to
        // exactly four, so 'A' (0x41) becomes "0041".
        String hstr = Integer.toHexString(symbol);
        switch(hstr.length()) {
            case 0: {hstr = "0000"; break;}
            case 1: {hstr = "000" + hstr; break;}
            case 2: {hstr = "00" + hstr; break;}
            case 3: {hstr = "0" + hstr; break;} 
        }
        return hstr;
    }

    /**
     * Convert the String to GSM 7 bit alphabet.
     * <p>
     * If {@code stringToConvert} is not part of the GSM table
     * an <tt>IllegalArgumentException</tt> is thrown.
     * </p>
     *
     * @param stringToConvert the string to convert.
     * 
     * @exception IllegalArgumentException if {@code stringToConvert} is not convertable
     * to the GSM 7-bit charset.
     * @return String GSM7 string.
     */
    public static String Java2GSM(String stringToConvert)
    throws IllegalArgumentException {
        // Conversion and the exception for unconvertible input both come from
        // StringConverter.Unicode2GSM.
        return new String(com.siemens.mp.misc.StringConverter.Unicode2GSM(stringToConvert));
    }

    /**
     * String to convert to Java from GSM 7 bit alphabet.
     *
     * @param symbol String to be converted into characters
     * @return the converted Java string.
     * @see java.lang.String
     */
    public static String GSM2Java(String symbol) {
        // getBytes() uses the platform default encoding before the GSM decoding.
        return com.siemens.mp.misc.StringConverter.GSM2Unicode(symbol.getBytes());
    }

    /** 
     * Convert the Java String to character string message in the UCS2 hex format.
     * <p>
     * @param symbol the string to convert.
     * @return four hex digits for each character.
     * @see java.lang.String
     */
    public static String Java2UCS2Hex(String symbol) {
        String retstr = "";
        char symbarr[] = symbol.toCharArray();
        // The output has exactly four lowercase hex digits per char. For example, "Hi" gives
        // "00480069", and an empty string gives "".
        for (int s = 0; s < symbarr.length; s++) {
            retstr = retstr + getHexString(symbarr[s]);
        }
        return retstr;
    }

    /**
     * Convert the character string message in the UCS2 hex format to Java String.
     *
     * @param stringToConvert encoded UCS2 string.
     * @exception IllegalArgumentException if the length is not a multiple of 4.
     * @return Java string.
     */
    public static String UCS2Hex2Java(String stringToConvert)
    throws IllegalArgumentException {
        String unicode_string = "";
        int slen = stringToConvert.length();
        // Only the length is checked here. A group that is not hex makes parseInt throw
        // NumberFormatException, which is an IllegalArgumentException.
        if (slen % 4 != 0) {
            throw new IllegalArgumentException("Length of given string must be a multiple of 4");
        }
        for (int i = 0; i < slen; i += 4) {
            // Each group of four hex digits becomes one char, so "0041" gives "A". Upper and lower
            // case digits are both accepted.
            unicode_string = unicode_string + (char) Integer.parseInt(stringToConvert.substring(i, i + 4), 16);
        }
        return unicode_string;
    }
} // end of class ATStringConverter
