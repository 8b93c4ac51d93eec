package com.siemens.mp.misc;

/**
 * StringConverter<br><br>
 * Converts Strings into GSM per 3GPP TS23.038 with Siemens Extension or encoded per 3GPP TS23.038 
 * with Siemens Extension into unicode Strings
 *
 */
public class StringConverter{

	/**
	 * Terminator used to terminate byte arrays after conversions to and from encodings with 
	 * a 7 bits per character.
	 */
	protected static final byte TERMINATOR_7BITS = (byte) 0xff;
	
	/** Constructs a byte array with GSM encoded characters per 3GPP TS 23.038 with Siemens Extension.
	 *
	 *  @param str
	 *              String containing characters in Unicode format. Must be not null.
	 *
	 *  @return byte array containing GSM encoded characters.
	 */

	public static byte[] Unicode2GSM(String str)
	{
		// str must not be null. The conversion is done entirely by the native method.
		return Unicode2GSM0(str);
	}
	/** Constructs a String with unicode characters of GSM encoded string per 3GPP TS 23.038 with 
	 *  Siemens Extension.
	 *
	 *  @param	bytes byte array with GSM encoded characters. Must be not null.
	 *
	 *  @return String with unicode characters built of GSM encoded character per 
	 *          3GPP TS23.038 with Siemens extension.
	 */

	public static String GSM2Unicode(byte[] bytes)
	{
		return GSM2Unicode0(bytes);
	}
	private static native byte[] Unicode2GSM0(String str);
	private static native String GSM2Unicode0(byte[] b);
	
	/** Returns a copy of the byte array truncated to the first occurrence of Terminator if 
	 *  present, or a full copy if terminator is not present.
	 *  @param   bytes Byte array with possibly terminated contents.
	 *  @return Byte array truncated up to the first terminator.
	 *  
	 */
	private static byte[] truncateToTerminator (byte[] bytes) {
		// Copies bytes up to, but not including, the first 0xff. With no terminator the whole
		// array is copied. {0x41,0x42,0xff,0x43} gives {0x41,0x42}.
		byte[] tmp; // contains the extracted characters
		int eos = 0;    // contains the number of non terminated characters

		// Find the end of the extracted sequence (i.e. first terminator).
		while((eos<bytes.length) && (bytes[eos]!=TERMINATOR_7BITS)) eos++;

		// The array is resized with correct size
		tmp=new byte[eos];
		// The sequence is copied.
		for(int i=0;i<eos;i++) tmp[i]=bytes[i];
		return tmp;
	}
	
	/**
	 * Converts a byte array to an String of GSM characters encoding a string with 
	 * unicode characters representing standard GSM and per 3GPP TS 23.038 
	 * with Siemens Extension,
	 * truncated at the first occurrence of TERMINATOR_7BITS character. 
	 * 
	 *  @param   bytes
	 *            byte array in GSM encoding, terminated by TERMINATOR_7BITS.
	 *  @return String of GSM characters encoding a string.
	 */

	public static String GsmTerminatedToString(byte[] bytes)
	{
		String s;
		byte[] t = StringConverter.truncateToTerminator(bytes);
		// An empty result skips the native call and returns an empty string. This includes input
		// whose first byte is the terminator.
		if(t.length>0)
			s= StringConverter.GSM2Unicode(t);
		else
			s= new String("");
		return s;
	}
	
	/**
	 * Converts an extended ASCII byte array terminated (terminator=0xff) to standard Java string. 
	 * String length = up to the first occurrence of the terminating symbol but 0xff. 
	 * @param bytes contains the extracted characters
	 */
	public static String ExEnTerminatedToString(byte[] bytes)
	{
		// Only the bytes before the first 0xff reach the ExEn conversion.
		byte[] t = StringConverter.truncateToTerminator(bytes);
		return (CharsetConverter.exen2ascii(t));
	}

	/**
	* Copies an encoded byte array into a byte array of fixed size, and fills
	* last part if necessary with TERMINATOR_7BITS.
	*   @param t The encoded bytes.
	*   @param size The size of byte array
	*   @return A byte array with a fixed length size, whose last byte is always 
	*           TERMINATOR_7BITS.
	*/

	private static byte[] toTerminated (byte[] t, int size) {
		// add Terminator at the end; at least anyway
		int i=0;
		// Copies min(t.length, size) bytes, then pads with 0xff up to size. size must be at least
		// 1: with 0, buf[i-1] indexes -1 and throws.
		byte[] buf;
		buf=new byte[size];
		for(i=0;i<Math.min(t.length,buf.length);i++) buf[i]=t[i];
		for(i=i;i<buf.length;i++) buf[i]=TERMINATOR_7BITS;
		// The last byte is always forced to 0xff, so input that fills the array loses its final
		// byte. For 5 bytes and size 4, the result is 3 bytes plus 0xff.
		buf[i-1]=TERMINATOR_7BITS;
		return buf;
	}

	/**
	 * Converts given String to ExtendedASCII byte array, truncated to given size 
	 * and filled with terminating symbol. 
	 * The terminating symbol is TERMINATOR_7BITS 
	 */
	public static byte[] StringToExEnTerminated(String str, int size)
	{
		return(StringConverter.toTerminated(CharsetConverter.ascii2exen(str), size) );
	}

	/**
	 * Converts given String to GSM encoded byte array, truncated to given size 
	 * and filled with terminating symbol. The terminating symbol is TERMINATOR_7BITS.
	 */
	public static byte[] StringToGsmTerminated(String str, int size)
	{
		// The result is exactly size bytes long, with at most size-1 encoded bytes.
		return(StringConverter.toTerminated(CharsetConverter.ascii2gsm(str), size));
	}

}
