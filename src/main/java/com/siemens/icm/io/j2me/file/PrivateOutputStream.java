package com.siemens.icm.io.j2me.file;

import java.io.IOException;
import java.io.OutputStream;

//******************************************************************************
/**
 * This is the private output stream.
 */
class PrivateOutputStream extends OutputStream{

    private Protocol parent;
    /**
     * Holds -1 after a failed open or after close; write then throws.
     */
    int iFD;

    public PrivateOutputStream(Protocol parent) {
        this.parent = parent;
        try{
            // Opened with parent.open, not the read-only open used by the input stream.
            iFD = parent.open(parent.fullpath);
        }catch(IOException e){
			// just have iFD as -1, take no further action
			iFD = Protocol.INVALID_FD;
        }
    }

    public void write(int b) throws IOException {
        byte[] buf = new byte[1]; // one byte
        // Only the low 8 bits of b are written, as OutputStream.write(int) requires.
        buf[0] = (byte) b;
        write(buf);
    }

    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        // The descriptor check comes first, so a closed stream reports IOException before any
        // argument error.
        if (iFD < 0)        throw new IOException("file not opened");
        if (buffer == null) throw new NullPointerException("buffer for writing is null");
        if (length < 0)     throw new IndexOutOfBoundsException("length for writing is < 0");
        if (offset < 0)     throw new IndexOutOfBoundsException("offset for writing is < 0");
        if (offset + length > buffer.length) throw new IndexOutOfBoundsException("write area exceeds buffer");
        
        try{
        	// The native return value is ignored; a short write is not detected here.
        	parent.write0(iFD, buffer, offset, length);
        }catch(IOException e){
		  throw new IOException("error writing file");
        }
    }

    /**
     * Closes the stream.<br>
     * Also notifies the parent that the stream has been closed.
     * @throws IOException - if an I/O error has occurred.
     */
    public void close() throws IOException {
		// A second close returns at once so the parent is notified only once.
		if (iFD == Protocol.INVALID_FD) return;
        try{
            parent.close(iFD);
        }finally{
			// Reset in finally so a failing native close still leaves the stream closed.
			iFD = Protocol.INVALID_FD;
            if (parent != null) {
                parent.notifyOutputStreamClosed();
            }
        }
    }

    /**
     * Get the size of the file corresponding to this output stream.
     * 
     * @return the size of the file corresponding to this output stream as long
     * @throws IOException - if the stream is closed or file is not opened
     */
    public long fileSize() throws IOException {
        return parent.length0(iFD);
    }

    /**
     * Truncate the file corresponding to this output stream to the given size.
     * 
     * @param newSize the new size of the file corresponding to this output
     * stream as long
     * @throws IOException - if the native truncate call fails
     */
    public void truncateFile(long newSize) throws IOException {
        if (parent.truncate0(iFD, newSize) < 0) {
            throw new IOException();
        }
    }

    /**
     * Sets the file position, limited to the current file size. So if you want
     * to write at the end of the file, call seek with Long.MAX_VALUE as position
     * or any value not smaller than the file size.
     * @param position the new file position
     */
    public void seek(long position) throws IOException {
		// never seek beyond the end of the file
		long fileSize = fileSize();
		// Clamped to the file size, so Long.MAX_VALUE seeks to the end; a negative position is
		// passed through unchanged.
		long toSeek = fileSize > position ? position : fileSize;
		parent.seek0(iFD, toSeek);
    }
}
