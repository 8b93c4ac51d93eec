package com.siemens.icm.io.j2me.file;

import java.io.IOException;
import java.io.InputStream;

//******************************************************************************
/**
 * This is the private input stream. <br>
  */
class PrivateInputStream extends InputStream{

    private Protocol parent;
    private long lCurrentReadPos;
    private long lCurrentMark;
    private int iReadLimit;
    /**
     * Stays -1 when the open failed; every read then throws, and close returns without notifying
     * the parent.
     */
    private int iFD;

    /**
     * The constructor.
     * Tries to open the file and connect the input stream to the file descriptor
     * returned by the native open call.
     * @param parent the file connection.
     */
    public PrivateInputStream(Protocol parent) {
        this.parent = parent;
        lCurrentReadPos = 0;
        lCurrentMark = 0;
        iReadLimit = 0;
        try {
            // Opening happens in the constructor, so a failed open surfaces only on the first
            // read, not here.
            iFD = parent.open_ReadOnly(parent.fullpath);
        } catch (IOException e) {
            // just have iFD as -1, take no further action
            iFD = Protocol.INVALID_FD;
        }
    }
	
    /**
     * Reads a single byte from the input stream.
     * This is done by putting the byte in a buffer of length 1 and trying to
     * read one byte. If a byte was read, that byte is returned, otherwise -1
     * is returned.
     * @return if a byte was read, that byte. Otherwise -1.
     * @throws IOException - if an I/O error has occurred.
     */    
    public int read() throws IOException {
        byte[] buf = new byte[1]; // one byte

        // A zero-length buffer would return 0 and so yield byte value 0, not -1; the one-byte
        // buffer avoids that.
        if (read(buf) == -1) {
            return -1;
        } else {
            // Masking maps the signed byte to 0..255 so a 0xFF byte is not mistaken for end of
            // stream (-1).
            return (buf[0] & 0xFF);
        }
    }

    /**
     * Reads a number of bytes from the input stream. The number of bytes to read
     * is given as the length of the buffer.
     * @param buffer - the buffer into which the bytes are read.
     * @return if at least one byte was read, the number of bytes that were read.
     * Otherwise -1.
     * @throws IOException - if an I/O error has occurred or
     * the file descriptor is invalid.
     */
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads a number of bytes from the input stream. The number of bytes to read
     * is given by the length parameter.
     * @param buffer - the buffer into which the bytes are read.
     * @param offset - the offset in the buffer at which to begin
     * storing the read bytes.
     * @param length - the number of bytes to read.
     * @return if at least one byte was read, the number of bytes that were read.
     * Otherwise -1.
     * @throws NullPointerException if the buffer is null
     * @throws IndexOutOfBoundsException if length < 0 or offset < 0 or offset + length > buffer.length
     * @throws IOException - if an I/O error has occurred or the file descriptor
     * is invalid.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = -1;

        // Checked before the argument checks, so a closed or unopened stream reports IOException
        // even for a null buffer.
        if (iFD < 0) {
            throw new IOException("file not opened");
        }

        if (buffer == null) {
            throw new NullPointerException("buffer for reading is null");
        }

        if (length < 0) {
            throw new IndexOutOfBoundsException("length for reading is < 0");
        }

        if (offset < 0) {
            throw new IndexOutOfBoundsException("offset for reading is < 0");
        }

        // The sum is int, so a very large offset plus length can overflow negative and pass this
        // check.
        if (offset + length > buffer.length) {
            throw new IndexOutOfBoundsException("read area exceeds buffer");
        }

        // Zero-length reads return 0 without a native call, keeping 0 from being turned into -1
        // below.
        if (length == 0) {
            return 0;
        }

        try {
            result = parent.read0(iFD, buffer, offset, length);
            // The position advances by the raw native result, so it stays in step with the file
            // pointer that mark and reset rely on.
            lCurrentReadPos += result;
            // A native result of 0 is taken as end of file; callers never see 0 from a non-empty
            // request.
            return (result == 0) ? -1 : result;
        } catch (IOException e) {
            // The native message is dropped; only the generic text reaches the caller.
            throw new IOException("error reading file");
        }
    }

    /**
     * Skips over and discards a number of bytes from the input stream. This is
     * done by seeking the file pointer.
     * @param n - the number of bytes to be skipped.
     * @return the number of bytes skipped.
     * @throws IOException - if an I/O error has occurred, or if the file pointer
     * could not be moved.
     */
    public long skip(long n) throws IOException {
        // A target past Integer.MAX_VALUE seeks to Integer.MAX_VALUE, which stops at end of file.
        long lPos = parent.seek0(iFD, n > Integer.MAX_VALUE - lCurrentReadPos ? Integer.MAX_VALUE
                : (int) (lCurrentReadPos + n));
        if (lPos < 0) {
            throw new IOException("Error skipping " + Long.toString(n)
                    + " bytes");
        }

        // Only the bytes up to the position reached count, as the seek stops at end of file.
        n = lPos - lCurrentReadPos;
        lCurrentReadPos += n;
        return n;
    }

    /**
     * Marks the current position of this file reading stream for return to this 
     * position later. The integer specifies how far the mark can be from the current
     * read position.
     * @param iReadLimit - the maximum limit of bytes that can be read before the mark
     * becomes invalid. If this limit is exceeded, reset moves to position zero.
     */
    public void mark(int iReadLimit) {
        // Only the logical position is recorded; the file is seeked only on reset.
        this.lCurrentMark = lCurrentReadPos;
        this.iReadLimit = iReadLimit;
    }

    /**
     * Tests if mark is supported.
     * @return true in any case.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Set the file pointer and therefore the stream position (the stream is in
     * sync with the file) to the last mark. If the current position is further away
     * from the mark than readLimit bytes, the file position is moved to zero, this
     * means to the beginning of the file.
     * @throws IOException - if an I/O error has occurred.
     */
    public void reset() throws IOException {
        // Example: mark at 100 with limit 50; reset at 150 returns to 100, at 151 falls back to 0.
        if(lCurrentReadPos <= lCurrentMark + iReadLimit)
        	lCurrentReadPos = lCurrentMark; // file position is within readLimit bytes of mark
        else
        	lCurrentReadPos = 0; // file position is not in a secure distance to the mark, moving to position zero
        // The seek uses the position just chosen, so file pointer and lCurrentReadPos agree after
        // a successful reset.
        if (parent.seek0(iFD, lCurrentReadPos) < 0) {
            throw new IOException("error while reset file position");
        }
        return;
    }

    /**
     * Returns the number of bytes remaining to read from the file, as the size of
     * the file is limited, and can be returned with a native call.
     * @return the number of bytes remaining to be read from the stream
     * @throws IOException - if an I/O error has occurred.
     */
    public int available() throws IOException {
        // Remaining bytes are file length minus logical position; a negative lCurrentReadPos
        // changes this accordingly.
        return parent.length0(iFD) - (int)lCurrentReadPos;
    }

    /** 
     * Closes the stream.<br>
     * Also notifies the parent that the stream has been closed. If the FD
     * is -1, nothing is done.
     * @throws IOException - if an I/O error has occured, if the file descriptor
     * cannot be closed.
     */
    public void close() throws IOException {
        // Makes a second close a no-op, so the parent is notified at most once per opened
        // descriptor.
        if (iFD == Protocol.INVALID_FD) return;
        try {
            parent.close(iFD);
        } finally {
            // Cleared in finally so the descriptor is never closed twice even when the native
            // close throws.
            iFD = Protocol.INVALID_FD;
            if (parent != null) {
                parent.notifyInputStreamClosed();
            }
        }
    }

    /**
     * Get the size of the file corresponding to this input stream.
     * 
     * @return the size of the file corresponding to this input stream as long
     * @throws IOException - if the stream is closed or file is not opened
     */
    public long fileSize() throws IOException {
        return parent.length0(iFD);
    }

    /**
     * Truncate the file corresponding to this input stream to the given size.
     * 
     * @param newSize the new size of the file corresponding to this input
     * stream as long
     * @throws IOException - if the native truncate call fails
     */
    public void truncateFile(long newSize) throws IOException {
        if (parent.truncate0(iFD, newSize) < 0) {
            throw new IOException();
        }
    }

    
}
