package com.sun.cldc.i18n.j2me;

import com.sun.cldc.i18n.StreamWriter;

import java.io.IOException;

/**
 * Latin-1: each char up to 0xFF is the byte of the same value, and any other char becomes '?'.
 */
public class ISO8859_1_Writer extends StreamWriter {

    public void write(char cbuf[], int off, int len) throws IOException {
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            char c = cbuf[off + i];
            // For example, 0xE9 is kept as the byte 0xE9, while 0x20AC is written as '?'.
            buf[i] = (c <= 0xFF) ? (byte)c : (byte)'?';
        }
        out.write(buf, 0, len);
    }

    /**
     * One char always encodes to exactly one byte.
     */
    public int sizeOf(char[] array, int offset, int length) {
        return length;
    }
}
