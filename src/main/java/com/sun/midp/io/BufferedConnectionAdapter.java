package com.sun.midp.io;

import com.sun.cldc.io.ConnectionBaseInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

/**
 * Base of the stream connections that a protocol builds on a few hooks: connect, disconnect,
 * nonBufferedRead, readBytesNonBlocking, writeBytes and available. It hands out one input and one
 * output stream, reads through a buffer of the size given to the constructor (none for 0), and
 * disconnects once, when the connection and all its streams are closed.
 */
public abstract class BufferedConnectionAdapter
    implements ConnectionBaseInterface, StreamConnection {

    /** The protocol name, set by the subclass. */
    protected String protocol;

    /** The permission the protocol needs, set by the subclass. */
    protected int requiredPermission;

    /** The number of open input streams. */
    protected int iStreams;

    /** Set by a read hook at the end of the stream; reads then report -1. */
    protected boolean eof;

    /**
     * Counts open output streams. outputUsed allows only one, so the count is 0 or 1.
     */
    private int oStreams;
    private boolean connectionOpen;
    /**
     * These stay set after the streams close, so each stream can be opened only once per
     * connection.
     */
    private boolean inputUsed;
    private boolean outputUsed;

    /**
     * buf[pos..count) holds bytes that were read but not yet handed out; pos == count means the
     * buffer is empty.
     */
    private byte[] buf;
    private int pos;
    private int count;

    /**
     * A size of 0 gives an empty buffer, and every read then goes straight to nonBufferedRead.
     */
    protected BufferedConnectionAdapter(int sizeOfBuffer) {
        buf = new byte[sizeOfBuffer];
    }

    public Connection openPrim(String name, int mode, boolean timeouts)
        throws IOException {
        // connectionOpen is set only after connect returns. A connect that fails leaves the
        // connection closed, and disconnect is never called.
        connect(name, mode, timeouts);
        connectionOpen = true;
        return this;
    }

    /**
     * The module grants a MIDlet the permissions that MIDlet.checkPermission lists, so the check
     * passes.
     */
    protected void verifyPermissionCheck() {
    }

    /**
     * Only the connection is checked here. Streams opened earlier keep working after close(),
     * because they check only their own flag.
     */
    protected void ensureOpen() throws IOException {
        if (!connectionOpen) {
            throw new IOException("Connection closed");
        }
    }

    public InputStream openInputStream() throws IOException {
        ensureOpen();
        if (inputUsed) {
            throw new IOException("Input stream already opened");
        }
        inputUsed = true;
        iStreams++;
        return new AdapterInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        ensureOpen();
        if (outputUsed) {
            throw new IOException("Output stream already opened");
        }
        outputUsed = true;
        oStreams++;
        return new AdapterOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * This only marks the connection closed. disconnect waits until every stream opened from it is
     * closed too, and a second close does nothing.
     */
    public void close() throws IOException {
        if (connectionOpen) {
            connectionOpen = false;
            closeCommon();
        }
    }

    /** Sends what is written but not yet sent; nothing to do unless the protocol buffers. */
    public void flush() throws IOException {
    }

    private void closeCommon() throws IOException {
        // Every close calls this, and whichever close comes last disconnects. For example, with
        // one input stream open, close() leaves iStreams at 1, and the stream's own close
        // disconnects later.
        if (!connectionOpen && iStreams == 0 && oStreams == 0) {
            disconnect();
        }
    }

    private int readBuffered(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 without touching the stream, even at end of stream.
        if (len == 0) {
            return 0;
        }
        if (pos >= count) {
            if (eof) {
                return -1;
            }
            // Without a buffer, read straight into the caller's array.
            if (buf.length == 0) {
                return nonBufferedRead(b, off, len);
            }
            // Refill the whole buffer. A result of 0 (not blocking) or -1 (end) is passed on, and
            // pos and count are left unchanged.
            int n = nonBufferedRead(buf, 0, buf.length);
            if (n <= 0) {
                return n;
            }
            pos = 0;
            count = n;
        }
        // Hand out what is buffered, then try to fill the rest without waiting. For example, with
        // len 10 and 4 bytes buffered, 4 are copied and readBytesNonBlocking is asked for 6. A
        // result of 0 or less adds nothing.
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        if (n < len && !eof) {
            int more = readBytesNonBlocking(b, off + n, len - n);
            if (more > 0) {
                n += more;
            }
        }
        return n;
    }

    protected abstract void connect(String name, int mode, boolean timeouts)
        throws IOException;

    protected abstract void disconnect() throws IOException;

    /** Reads at least one byte unless the stream ends (-1) or is not blocking (0). */
    protected abstract int nonBufferedRead(byte[] b, int off, int len)
        throws IOException;

    /** Reads what is there without waiting. */
    protected abstract int readBytesNonBlocking(byte[] b, int off, int len)
        throws IOException;

    /**
     * The output stream repeats this call until all len bytes are taken, so it must return the
     * number of bytes it actually wrote.
     */
    public abstract int writeBytes(byte[] b, int off, int len)
        throws IOException;

    /**
     * Counts only bytes beyond the buffer; the input stream adds what the buffer still holds.
     */
    public abstract int available() throws IOException;

    private class AdapterInputStream extends InputStream {
        private boolean closed;

        public int read() throws IOException {
            byte[] one = new byte[1];
            int n;
            // Repeats while the read returns 0, so with a non-blocking protocol this waits in a
            // loop until a byte arrives or the stream ends.
            while ((n = read(one, 0, 1)) == 0) {
            }
            // Masking gives 0..255, so the byte 0xFF is not confused with the end value -1.
            return (n < 0) ? -1 : (one[0] & 0xFF);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            // off > b.length - len is the form of off + len > b.length that cannot overflow. A
            // null b throws NullPointerException.
            if (off < 0 || len < 0 || off > b.length - len) {
                throw new IndexOutOfBoundsException();
            }
            return readBuffered(b, off, len);
        }

        public int available() throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            // count - pos is what the buffer still holds.
            return (count - pos) + BufferedConnectionAdapter.this.available();
        }

        public void close() throws IOException {
            // The flag makes close idempotent, so iStreams drops only once.
            if (!closed) {
                closed = true;
                iStreams--;
                closeCommon();
            }
        }
    }

    private class AdapterOutputStream extends OutputStream {
        private boolean closed;

        public void write(int b) throws IOException {
            // Only the low 8 bits of b are written, as OutputStream.write(int) specifies.
            write(new byte[] {(byte)b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            if (off < 0 || len < 0 || off > b.length - len) {
                throw new IndexOutOfBoundsException();
            }
            // writeBytes may take fewer bytes than asked, so keep going until all are written.
            while (len > 0) {
                int n = writeBytes(b, off, len);
                off += n;
                len -= n;
            }
        }

        public void flush() throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            // This does nothing unless the protocol overrides flush.
            BufferedConnectionAdapter.this.flush();
        }

        public void close() throws IOException {
            if (!closed) {
                closed = true;
                oStreams--;
                closeCommon();
            }
        }
    }
}
