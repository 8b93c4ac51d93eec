package com.siemens.imp.io.tls;

import com.siemens.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Application data stream over Record. avail counts undelivered bytes of the current record, and
 * start is the read position in the current array. cNo and cLen are the current chunk index and
 * the bytes left in that chunk.
 */
class SSLIn extends InputStream
{  
    static final boolean DebugTls = Record.DebugTls;

    //====================================================
    // private fields:
    //====================================================
  
    // -- reference to the  Record
    private Record rec;

    private int start;
    private int avail;
    private int cNo;
    private int cLen;

    private SSLStreamConnection ssc;

    private boolean endOfStream;

    //====================================================
    // private: methods
    //====================================================

    private void refill(boolean wait) throws IOException
    {

       Debug.Sec("J: refill, needsData: " + wait+ " ;EOF: " +
                 endOfStream + " \n\r"); 

        if(endOfStream)
        {
            return;
        }
        // A blocking refill skips empty records. A non-blocking one makes a single attempt.
        do
        {
            rec.readRecord(wait, Record.APPDATA);
        } while(rec.decodedLength == 0 && wait);

        Debug.Sec("J: refill, decodedLength: " + rec.decodedLength + " \n\r"); 

        // -1 comes from end of stream or a close_notify. endOfStream makes every later refill
        // return at once.
        if(rec.decodedLength == -1)
        {
            avail = 0;
            endOfStream = true;
            return;
        }
        
        avail = rec.decodedLength;
        start = 0;
        if(rec.chunked)
        {
            cNo = 0;
            cLen = rec.chunk[0].length;
        }
    }
    //====================================================
    // package: methods
    //====================================================

    SSLIn(Record rec, SSLStreamConnection ssc)
    {
        Debug.Sec("J: New SSLIn connectionn\n\r");
        this.rec = rec;
        this.ssc = ssc;
        endOfStream = false;
    }

    //==========================================
    // methods from InputStream to be this
    // Socket an InputStream
    //==========================================

    public int read(byte[] b) throws IOException 
    {
        return read(b, 0, b.length);
    }

    /**
     * Reads next byte and returns it.<br>
     * Method blocks until it reads next byte or security
     * exception has been thrown.
     * @return Next read byte
     * @exception IOException If opened <code>InputStream</code>
     * is closed by using <code>close</code> method.
     */

    public int read() throws IOException
    {
        // Returns the byte as 0..255, or -1 at end of stream.
        byte[] dat = new byte[1];
        int i = read(dat, 0, 1);
        if( i == 1 )
            i = dat[0] & 0xFF;
        return i;
    }

    /**
     * Copies up to <code>len</code> bytes of the current record data
     * to <code>b</code>, starting at index <code>off</code>.
     * Method blocks only if no record data is available yet.
     * @param <code>b</code> Byte array where to copy read bytes
     * @param <code>off</code> Index in <code>b</code> of the first copied byte
     * @param <code>len</code> Number of bytes to read/copy
     * @return Number of copied bytes, or -1 at end of stream
     * @exception IOException If opened <code>InputStream</code>
     * is closed by using <code>close</code> method.
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if(rec == null)
        {
            throw new InterruptedIOException("Stream closed");
        }

        if(avail == 0)
        {
            refill(true);
            if(avail == 0)
            {
                return -1;
            }
        }

        if(rec.chunked)
        {
            // A read never crosses into the next record; at most the rest of the current one is
            // returned.
            if(len > avail)
            {
                len = avail;
            }

            int offset = 0;
            int rest = len;
            while(rest != 0)
            {
                int copyLen = (rest >= cLen)?cLen:rest;
                
                if(copyLen != 1)
                {
                    System.arraycopy(rec.chunk[cNo], start, b, off+offset, copyLen);
                }
                else
                {
                    b[off+offset] = rec.chunk[cNo][start];
                }

                offset+=copyLen;
                rest-=copyLen;
                avail-=copyLen;
                cLen-=copyLen;

                if(cLen == 0)
                {
                    cNo++;
                    cLen = rec.chunk[cNo].length;
                    start = 0;
                }
                else
                {
                    start+=copyLen;
                }
            }
            Debug.Sec("J: SSLIn.read(): " + offset + " bytes\n\r");
            return offset;
        }

        // Copies at most what is left of this record, so a read may return fewer than len bytes.
        int copyLen = (len >= avail)?avail:len;

        if(copyLen != 1)
        {
            System.arraycopy(rec.inputData, start, b, off, copyLen);
        }
        else
        {
            b[off] = rec.inputData[start];
        }
        
        start+=copyLen;
        avail-=copyLen;
        return copyLen;
    }

    /**
     * Closes opened <code>InputStream</code> so that it cannot be used
     * anymore and lets the connection clean up if no stream is
     * open any more.
     * @exception IOException 
     */

    public synchronized void close() throws IOException {
        // Only the first call has an effect. Later reads and available throw
        // InterruptedIOException. The native context is released here if the connection and the
        // output stream are already closed.
        Debug.Sec("J: SSLIn.close()\n\r");
        if( ssc != null ) {
            ssc.inputStreamState = SSLStreamConnection.CLOSED;
            ssc.cleanupIfNeeded();
            ssc = null;
            rec = null;
        }
    }

    /**
     * Check how many bytes can be read without blocking.
     */

    public synchronized int available() throws IOException
    {
        if(rec == null)
        {
            throw new InterruptedIOException("Stream closed");
        }
        // May consume one record without blocking to report a nonzero count.
        if(avail == 0) {
            refill(false);
        }
        return avail;
    }
}
