package com.sun.cldc.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * A Reader that decodes the bytes of an input stream in one encoding. Helper creates one by
 * class name and calls open before use.
 */
public abstract class StreamReader extends Reader {

    /** The stream the bytes come from; null while the reader is closed. */
    protected InputStream in;

    /**
     * enc is not used here, because each subclass decodes one fixed encoding.
     */
    public Reader open(InputStream in, String enc) throws UnsupportedEncodingException {
        this.in = in;
        return this;
    }

    /**
     * Setting in to null makes a second close do nothing instead of closing the stream again.
     */
    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }

    /**
     * Returns the number of chars that the given bytes decode to.
     */
    public abstract int sizeOf(byte[] array, int offset, int length);
}
