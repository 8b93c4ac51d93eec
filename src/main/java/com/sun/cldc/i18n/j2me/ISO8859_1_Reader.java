/*
 * Decodes Latin-1 by widening each byte to the char of the same value, so one byte always gives
 * one char.
 */
package com.sun.cldc.i18n.j2me;

import com.sun.cldc.i18n.StreamReader;

import java.io.IOException;

/**
 * Latin-1: each byte is the char of the same value.
 */
public class ISO8859_1_Reader extends StreamReader {

    public int read(char cbuf[], int off, int len) throws IOException {
        byte[] buf = new byte[len];
        // At stream end n is -1, so the loop copies nothing and -1 is passed on.
        int n = in.read(buf, 0, len);
        for (int i = 0; i < n; i++) {
            cbuf[off + i] = (char)(buf[i] & 0xFF);
        }
        return n;
    }

    public int sizeOf(byte[] array, int offset, int length) {
        return length;
    }
}
