package com.siemens.mp.misc;

/**
 * CharsetConverter<br><br>
 * Converts Strings to and from extended ASCII (one byte per character, 0..255) and to GSM.
 */
public class CharsetConverter{

	/**
	 * Constructs a String with one character per byte, 0..255.
	 */
	public static String exen2ascii(byte[] bytes)
	{
		char[] chars = new char[bytes.length];
		// Masking with 0xff stops bytes 0x80..0xFF from sign-extending: byte -1 becomes char 255,
		// not 0xFFFF.
		for(int i=0;i<bytes.length;i++) chars[i]=(char)(bytes[i]&0xff);
		return new String(chars);
	}

	/**
	 * Constructs a byte array with one byte per character, the low 8 bits of each.
	 */
	public static byte[] ascii2exen(String str)
	{
		byte[] bytes = new byte[str.length()];
		// The cast keeps only the low 8 bits, so char 0x20AC becomes byte 0xAC; no character is
		// refused.
		for(int i=0;i<bytes.length;i++) bytes[i]=(byte)str.charAt(i);
		return bytes;
	}

	/**
	 * Constructs a byte array with GSM encoded characters, as StringConverter.Unicode2GSM does.
	 */
	public static byte[] ascii2gsm(String str)
	{
		return StringConverter.Unicode2GSM(str);
	}
}
