package com.sun.cldc.i18n;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * A Writer that encodes chars in one encoding onto an output stream. Helper creates one by class
 * name and calls open before use.
 */
public abstract class StreamWriter extends Writer {

    /** The stream the bytes go to; null while the writer is closed. */
    protected OutputStream out;

    /**
     * enc is not used here, because each subclass encodes one fixed encoding.
     */
    public Writer open(OutputStream out, String enc) throws UnsupportedEncodingException {
        this.out = out;
        return this;
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Setting out to null makes a second close do nothing instead of closing the stream again.
     */
    public void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    /**
     * Returns the number of bytes that the given chars encode to.
     */
    public abstract int sizeOf(char[] array, int offset, int length);
}
