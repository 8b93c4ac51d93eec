package com.sun.cldc.i18n;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Finds converters by class name, com.sun.cldc.i18n.j2me.<NAME>_Reader or _Writer, and keeps one
 * cached reader and one cached writer for the byte/char array methods.
 */
public class Helper {

    private static String defaultEncoding;

    
    private static String defaultMEPath;


    private static String lastReaderEncoding;
    private static StreamReader lastReader;

    private static String lastWriterEncoding;
    private static StreamWriter lastWriter;

    //
    // Initialization
    //
    static {
        // The fallback "ISO-8859-1" normalizes to ISO8859_1, which the array methods then handle
        // through the class lookup rather than the shortcut.
        defaultEncoding = System.getProperty("microedition.encoding");
        if (defaultEncoding == null) {
            defaultEncoding = "ISO-8859-1";
        }
        defaultMEPath = "com.sun.cldc.i18n.j2me";
    }


    public static Reader getStreamReader(InputStream is) {
        try {
            return getStreamReader(is, defaultEncoding);
        } catch (UnsupportedEncodingException e) {
          
                try {
                    // The fallback is written back to defaultEncoding, so every later
                    // default-encoding call uses ISO8859_1 too.
                    defaultEncoding = "ISO8859_1";
                    return getStreamReader(is, defaultEncoding);
                } catch (UnsupportedEncodingException e2) {
                    throw new RuntimeException(); // should never happen
                }
            
        }
    }

    public static Reader getStreamReader(InputStream is,
                                         String encoding)
            throws UnsupportedEncodingException {
        // Rejects null before any class lookup, so null input gives NullPointerException, not
        // UnsupportedEncodingException.
        if (is == null || encoding == null) {
            throw new NullPointerException();
        }
        // Every call creates a fresh reader instance. Only byteToCharArray reuses a cached one.
        return getStreamReaderPrim(encoding).open(is, encoding);
    }

    private static StreamReader getStreamReaderPrim(String enc)
            throws UnsupportedEncodingException {
        try {
            return (StreamReader)getStreamReaderOrWriter(enc, "_Reader");
        } catch (ClassCastException e) {
            throw new RuntimeException(); // should never happen
        }
    }

    private static Object getStreamReaderOrWriter(String enc, String suffix)
            throws UnsupportedEncodingException {
        if (enc == null) {
            throw new NullPointerException();
        }
        enc = internalNameForEncoding(enc);
        try {
            // For example, "utf-8" becomes class com.sun.cldc.i18n.j2me.UTF_8_Reader. A missing
            // class is reported as UnsupportedEncodingException.
            Class c = Class.forName(defaultMEPath + '.' + enc + suffix);
            return c.newInstance();
        } catch (ClassNotFoundException e) {
            throw new UnsupportedEncodingException();
        } catch (InstantiationException e) {
            throw new RuntimeException(); // should never happen
        } catch (IllegalAccessException e) {
            throw new RuntimeException(); // should never happen
        }
    }

    public static Writer getStreamWriter(OutputStream os) {
        try {
            return getStreamWriter(os, defaultEncoding);
        } catch (UnsupportedEncodingException e) {
          
                try {
                    defaultEncoding = "ISO8859_1";
                    return getStreamWriter(os, defaultEncoding);
                } catch (UnsupportedEncodingException e2) {
                    throw new RuntimeException(); // should never happen
                }
           
        }
    }

    public static Writer getStreamWriter(OutputStream os,
                                         String encoding)
            throws UnsupportedEncodingException {
        if (os == null || encoding == null) {
            throw new NullPointerException();
        }
        return getStreamWriterPrim(encoding).open(os, encoding);
    }

    private static StreamWriter getStreamWriterPrim(String enc)
            throws UnsupportedEncodingException {
        try {
            return (StreamWriter)getStreamReaderOrWriter(enc, "_Writer");
        } catch (ClassCastException e) {
            throw new RuntimeException(); // should never happen
        }
    }

    //
    // The methods below replace the methods that are a part
    // of java.lang.String
    //
   
    public static char[] byteToCharArray(byte[] bytes,
                                         int offset, int length) {
        try {
            // Unlike getStreamReader, there is no fallback here. An unsupported default encoding
            // becomes RuntimeException.
            return byteToCharArray(bytes, offset, length, defaultEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
    }

    
    public static byte[] charToByteArray(char[] chars,
                                         int offset, int length) {
        try {
            return charToByteArray(chars, offset, length, defaultEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
    }


    //
    // Replacement for new String(byte[],int,int,String)
    //

   
    public static synchronized char[] byteToCharArray(byte[] bytes,
                                                      int offset, int length,
                                                      String encoding)
            throws UnsupportedEncodingException {
        // This method is synchronized because the StreamReader
        // objects have their input and output buffers as instance
        // variables. Each time read is called, the buffers are reset,
        // which makes it impossible to call read on the same
        // instance more than one time at the same time.

        // Check input parameters

        if (offset < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }

        // Written as a subtraction so that offset + length cannot overflow. offset =
        // Integer.MAX_VALUE with length = 1 is still rejected.
        if (offset > bytes.length - length) {
            throw new IndexOutOfBoundsException();
        }

        // Shortcut for native encodings
        if ( encoding.compareTo("ISO8859_1") ==0) {
            // Matches only the exact name "ISO8859_1". Names such as "ISO-8859-1" skip this
            // shortcut and go through the converter lookup.
            char[] resultArray = new char[length];
            for (int i = 0; i < length; i++) {
                // The mask stops sign extension, so byte 0xE9 becomes char 233 rather than a
                // negative value.
                resultArray[i] = (char)(bytes[i + offset] & 0xFF);
            }
            return resultArray;
        }

        // Check whether we need to retrieve a new StreamReader
        if (lastReaderEncoding == null
                || !lastReaderEncoding.equals(encoding)) {
            // The cached reader is replaced only when the encoding string changes. Its shared
            // buffers rely on this method being synchronized.
            lastReader = getStreamReaderPrim(encoding);
            lastReaderEncoding = encoding;
        }

        
        // The char count is computed before reading, so the array is exactly as long as the
        // decoded text.
        int resultLength = lastReader.sizeOf(bytes, offset, length);
        char[] resultArray = new char[resultLength];

        // calling the public methods
        lastReader.open(new ByteArrayInputStream(bytes, offset, length),
                        encoding);
        try {
            lastReader.read(resultArray, 0, resultLength);
            lastReader.close();
        } catch (IOException e) {
            // The byte array is defined to be large enough
            throw new RuntimeException();
        }

        return resultArray;
    }


    //
    // Replacement for String.getBytes(String)
    //
  
    public static synchronized byte[] charToByteArray(char[] chars,
                                                      int offset, int length,
                                                      String encoding)
            throws UnsupportedEncodingException {
        // This method is synchronized because the StreamWriter
        // objects have their input and output buffers as instance
        // variables. Each time write is called, the buffers are reset,
        // which makes it impossible to call write on the same
        // instance more than one time at the same time.

        // Shortcut for native encodings
        if ( encoding.compareTo("ISO8859_1") == 0) {
            // There are no offset or length checks on this path. Out-of-range arguments fail with
            // ArrayIndexOutOfBoundsException inside the loop.
            byte[] result = new byte[length];
            for (int i = 0; i < length; i++) {
                char c = chars[i + offset];
                // Characters above 0xFF cannot be encoded in Latin-1 and become '?'. For example,
                // 0x20AC gives 0x3F.
                result[i] = (c <= 0xFF) ? (byte)c : (byte)'?';
            }
            return result;
        }

        // Check whether we need to retrieve a new StreamWriter
        if (lastWriterEncoding == null
                || !lastWriterEncoding.equals(encoding)) {
            lastWriter = getStreamWriterPrim(encoding);
            lastWriterEncoding = encoding;
        }

        // Calculate the number of bytes needed
        int resultLength = lastWriter.sizeOf(chars, offset, length);

        // resultLength is only the initial capacity. The stream still grows if the writer emits
        // more.
        OutputStream os = new ByteArrayOutputStream(resultLength);

        lastWriter.open(os, encoding);
        try {
            lastWriter.write(chars, offset, length);
            lastWriter.close();
        } catch(IOException e) {
            // The output stream is defined to be large enough
            throw new RuntimeException();
        }

        try {
            // Closing a ByteArrayOutputStream has no effect on the collected bytes, so an
            // exception here is ignored.
            os.close();
        } catch(IOException e) {
            // ignored
        }
        // os is always the ByteArrayOutputStream created above.
        return ((ByteArrayOutputStream)os).toByteArray();
    }

    //
    // The methods below replicate a few necessary methods that are a part
    // of java.lang.XXX. They are duplicated to isolate the converters
    // implementation from the core libraries.
    //

    private static String internalNameForEncoding(String encoding) {
        
        String result = normalizeEncodingName(encoding);
        
        // US-ASCII uses the Latin-1 converters, so bytes above 0x7F pass through as Latin-1
        // characters.
        if (result.equals("US_ASCII")) {
            return "ISO8859_1";
        }

        if (result.equals("ISO_8859_1")) {
            return "ISO8859_1";
        }
        
        return result;
    }

    private static String normalizeEncodingName(String encoding) {
        StringBuffer result = new StringBuffer(encoding);
        char c;
        // '-' and ':' become '_', and everything else is upper-cased. "iso-8859-1" becomes
        // "ISO_8859_1", which is then mapped to "ISO8859_1".
        for (int i = 0; i < result.length() ; i++){
            c = result.charAt(i);
            if ( c == '-' || c == ':' ) {
                result.setCharAt(i, '_');
            } else {
                result.setCharAt(i, Character.toUpperCase(c));
            }
        }
        return result.toString();
    }
}
