/*
 * Output stream that sends written bytes as application-data records, cutting each write into
 * records of at most MAX_RECORD_SIZE bytes through Record.writeRecord, so the data is encrypted
 * once the record layer's output is secure. Closing marks the output side closed on the connection
 * and drops both references, after which writes fail with InterruptedIOException.
 */
package com.siemens.imp.io.tls;

import com.siemens.debug.Debug;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class SSLOut extends OutputStream
{
    static final boolean DebugTls = Record.DebugTls;

    private final static int MAX_RECORD_SIZE = 2048;   

    private Record rec;
    private SSLStreamConnection ssc;
    private byte[] buf;

    SSLOut(Record rec, SSLStreamConnection ssc)
    {
        Debug.Sec("J: New SSLOut connectionn\n\r");
        this.rec = rec;
        this.ssc = ssc;
        // A reused one-byte array for write(int), so single-byte writes allocate nothing.
        buf = new byte[1];
    }

    public void write(int b) throws IOException
    {
        buf[0] = (byte)b;
        write(buf, 0, 1);
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int length)
        throws IOException
    {
        Debug.Sec("J: SSLOut.write(): " + length + " bytes\n\r");
        int blen = MAX_RECORD_SIZE;
        
        if(rec == null)
        {
            throw new InterruptedIOException("Stream closed");
        }

        while(length > 0)
        {
            // blen only shrinks on the last pass: 5000 bytes go out as 2048, 2048 and 904.
            if(length < blen) blen = length;
            rec.writeRecord(Record.APPDATA, b, offset, blen);
            length-=blen;
            offset+=blen;
        }
    }

    public synchronized void close() throws IOException
    {
        Debug.Sec("J: SSLOut.close()\n\r");
        if( ssc != null ) {
            ssc.outputStreamState = SSLStreamConnection.CLOSED;
            ssc.cleanupIfNeeded();
            ssc = null;
            rec = null;
        }       
    }
}
