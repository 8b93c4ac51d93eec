/*
 * Frames, sends and receives TLS-style records over a pair of raw streams: each record is a 5-byte
 * header (content type, two version bytes, 16-bit big-endian length) followed by the payload.
 * Output goes through writeRecord. Input goes through readRecord, which calls readRecordRaw and
 * then handles alerts. Once a CHANGECIPHER record passes in a direction, later records in that
 * direction are encrypted or decrypted by native functions that share the ctx array and the
 * hNativeMem object. Received payload lands in inputData, or in the chunk arrays for large
 * application-data records, and decodedLength tells callers how many decoded bytes are held.
 */
package com.siemens.imp.io.tls;

import com.siemens.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Record
{
    static final boolean DebugTls = false;

    /**
     * Record content types; readRecordRaw only accepts header types from CHANGECIPHER to APPDATA
     * unless the serverHello exception applies.
     */
    static final byte CHANGECIPHER = 20;
    static final byte ALERT = 21;
    static final byte HANDSHAKE = 22;
    static final byte APPDATA = 23;

    static final byte SERVER = 0;
    static final byte CLIENT = 1;   

    /**
     * Alert levels, sent as the first byte of a two-byte alert payload; readRecord rejects any
     * received alert whose first byte is neither.
     */
    static final byte WARNING = 1;
    static final byte FATAL = 2;

// Alert descriptions
    static final byte CLOSE_NOTIFY = 0;	
    static final byte UNEXP_MSG = 10;
    static final byte BAD_MAC = 20;
    static final byte BAD_HANDSHAKE = 40;
    static final byte NO_CERT = 41;
    static final byte BAD_CERT = 42;
    static final byte UNSUP_CERT = 43;
    static final byte CERT_REVOKED = 44;
    static final byte CERT_EXPIRED = 45;
    static final byte CERT_UNKOWN = 46;
    static final byte BAD_PARAM = 47;

    /**
     * Bytes in every record header: type, two version bytes and a two-byte length.
     */
    private final int HEADER_SIZE = 5;
    /**
     * Extra bytes allocated past each outgoing record, giving encode room to produce more than it
     * was given, since its returned count is what gets sent; readRecordRaw also uses it to fold a
     * small tail into the last chunk.
     */
    private final int SPARE_SIZE = 64;
    /**
     * Application records longer than this are read into several arrays of this size instead of
     * one array, except that a tail shorter than SPARE_SIZE is added to the last array.
     */
    private final int CHUNK_SIZE = 4096;

    private InputStream in;
    private OutputStream out;
    /**
     * Switched on after a CHANGECIPHER record is read (iEncrypted) or written (oEncrypted); never
     * switched back off.
     */
    private boolean iEncrypted;
    private boolean oEncrypted;
    /**
     * Progress of the record being received, kept across calls so a non-waiting read that runs out
     * of available bytes can resume: hdrCount is the header bytes held so far (0 means between
     * records), dataLen the payload length from the header, dataRead the payload bytes read.
     */
    private byte[] inputHeader;
    private int hdrCount;
    private int dataLen;
    private int dataRead;
    /**
     * Set by closeConnection; writeRecord refuses to send afterwards.
     */
    private boolean closed;

    /**
     * While true, readRecordRaw accepts a header with an unknown type or version as long as its
     * minor version byte is at most 1; false from the constructor.
     */
    boolean serverHello;
    /**
     * Whether the current record was stored in chunk rather than inputData, and how many chunk
     * arrays it has.
     */
    boolean chunked;
    int chunks;
    
    /**
     * Result of the last read: 0 when no record was completed, -1 at end of input or after a
     * non-matching record was handled, otherwise the number of decoded payload bytes in inputData
     * or chunk.
     */
    int decodedLength;
    byte[] inputData;
    byte[][] chunk;

    /**
     * Protocol version packed into one byte: the high nibble is written as the major header byte
     * and the low nibble as the minor, so 0x31 gives bytes 3 and 1.
     */
    byte sslVersion;

    /**
     * Native cipher state, the same array the connection passes to the handshake; handed to every
     * native encode and decode call along with hNativeMem.
     */
    byte[] ctx;

    Object hNativeMem;

    //--------------------------------------
    // public methods
    //--------------------------------------

    public void alert(byte level, byte description)
    {
        // The alert payload is level then description. Because it goes through writeRecord, it is
        // encrypted once output is secure, and it is dropped if the connection is already closed.
        byte[] b = new byte[2];
        b[0] = level;
        b[1] = description;
        //we do not do anything when the write of an ALERT fails! 
        try
        {
            writeRecord(ALERT, b, 0, b.length);
        }
        catch(IOException e)
        {
        }
    }

    /**
     * Sends close_notify as a warning alert, then closes the output and input streams, ignoring
     * their errors; repeated calls do nothing.
     */
    public void closeConnection()
    {
        if(closed)
        {
            return;
        }
        // The alert must go out before closed is set, since writeRecord throws once closed is
        // true.
        alert(WARNING, CLOSE_NOTIFY);
        closed = true;
        /* close the underlying streams */
        try
        {
            out.close();
        }
        catch(IOException e) { }
        finally
        {
            // Runs in finally so the input stream is closed even if closing the output throws an
            // unchecked exception.
            try
            {
                in.close();
            }
            catch(IOException ignored) { }
        }
    }

    //--------------------------------------------------------------------
    // Implementation specific Methods
    //--------------------------------------------------------------------
    void writeRecord(byte msgType, byte[] cont, int offset, int len)
        throws IOException
    {
        // Writes one record with the given type and payload slice; len must fit the 16-bit length
        // field, since only its low two bytes are written.
        if (closed)
        {
            throw new IOException("Connection is closed");
        }

        // Size of the unencrypted record; for a 100-byte payload rlen is 105 and the allocated
        // buffer is 169.
        int rlen = len+HEADER_SIZE;

        try
        {   
            byte recBuf[] = new byte[rlen+SPARE_SIZE];

            recBuf[0] = msgType;
            recBuf[1] = (byte)(sslVersion >> 4);
            recBuf[2] = (byte)(sslVersion & 0x0f);
            // Length in big-endian order: 300 gives bytes 1 and 44.
            recBuf[3] = (byte)(len >> 8);
            recBuf[4] = (byte)len;
            System.arraycopy(cont, offset, recBuf, HEADER_SIZE, len);
            if(oEncrypted)
            {
                // encode encrypts header and payload inside recBuf and returns the number of
                // bytes to send.
                int n = encode(recBuf, rlen);
                out.write(recBuf, 0, n);
            }
            else
            {
                out.write(recBuf, 0, rlen);
            }
        } 
        catch (OutOfMemoryError e) 
        {
            // An out-of-memory error is logged with the requested size and rethrown unchanged.
            Debug.Sec("J: Record.writeRecord(): OutOfMemoryError - needed "+ (rlen+SPARE_SIZE) + "\n\r");
            throw(e);
        }
        catch (IOException e) 
        {
            // Any write or encode failure is reported as a generic IOException, dropping the
            // original message.
            throw(new IOException("writeRecord failure"));
        }

        // Secure mode starts only after the CHANGECIPHER record itself has been sent under the
        // previous state, so every later record is passed to encode.
        if(msgType == CHANGECIPHER)
        {
            Debug.Sec("J: Secure mode on output\n\r");
            oEncrypted = true;
        }
    }

    void readRecord(boolean wait, byte expectedType)
        throws IOException
    {
        // Keeps the next record only if its type is expectedType. Any other type must be a
        // well-formed alert; otherwise a fatal unexpected-message alert is sent, or a bad alert
        // exception is thrown.
        Debug.Sec("J: readRecord, expectedType: " + expectedType+
                  " ;needsData: " + wait+ " \n\r");
        // False means no complete record yet or end of input; decodedLength (0 or -1) already
        // tells the caller which.
        if(!readRecordRaw(wait, expectedType))
        {
            return;
        }
        
        Debug.Sec("J: readRecord: " + expectedType + " <> "+
                      inputHeader[0] + " \n\r");
        // Matching record: the payload stays in inputData or chunk with decodedLength as its size.
        if(inputHeader[0] == expectedType)
        {
            return;
        }
        int length = decodedLength;
        // From here on the record is not handed to the caller, so decodedLength is -1; a caller
        // reading application data treats that as end of stream.
        decodedLength = -1;

        Debug.Sec("J: Only ALERTs should come here: " + inputHeader[0] + " ; "+
                    length + " \n\r");
        if(inputHeader[0] != ALERT)
        {
            Debug.Sec("J: but this was something else: "+
                      inputHeader[0] + " \n\r");
            alert(FATAL, UNEXP_MSG);
            throw new IOException("Unexpected record, type: " +
                                  inputHeader[0]);
        }
        else if(length != 2 || (inputData[0] != WARNING && inputData[0]!= FATAL))
        {
            // An alert must be exactly two decoded bytes with a known level.
            Debug.Sec("J: unknown ALERT format, length: "+
                      length + " \n\r"); 
            throw new IOException("Bad alert");
        }
        
        // Only a warning close_notify received while waiting for application data ends the stream
        // quietly, and closeConnection answers it with its own close_notify. Every other alert,
        // including a close_notify during the handshake, becomes an IOException.
        if(inputData[0] == WARNING && inputData[1] == CLOSE_NOTIFY && expectedType == APPDATA)
        {
            Debug.Sec("J: Close Notify Received\n\r");
            closeConnection();
            return;
        }
        Debug.Sec("J: throwing ALERT \n\r");
        throw new IOException("Alert (" + inputData[0] + "," +
                              inputData[1] + ")");
    }
    
    /**
     * Reads one record into inputData or chunk and decodes it if input is secure, returning true
     * when a whole record is done. With wait false it returns false, keeping its progress, when
     * the stream reports no available bytes before the header or a non-chunked payload is
     * complete.
     */
    private boolean readRecordRaw(boolean wait, byte expectedType)
        throws IOException
    {
        // Reset so that a false return reads as nothing yet, unless end of input sets -1.
        decodedLength = 0;
        if(!wait && in.available() == 0) {
            return false;
        }
        
        // Starting a new record: the first header byte is read alone, so end of input between
        // records is told apart from a truncated header, which throws below.
        if(hdrCount == 0)
        {
            if(in.read(inputHeader, 0, 1) == -1)
            {
                decodedLength = -1;
                return false;
            }
            hdrCount = 1;
            dataRead = 0;
            dataLen = 0;
        }
        
        while(hdrCount < inputHeader.length)
        {
            if(!wait && in.available() == 0)
            {
                return false;
            }
            int readLen = in.read(inputHeader, hdrCount,
                                  inputHeader.length-hdrCount);
            if(readLen <= 0)
            {
                throw new IOException(
                    "Error while reading record header");
            }
            hdrCount+=readLen;
        }
        
        Debug.Sec("J: ReadRecordRaw: RecordHeader: "+ 
                     inputHeader[0] +" "+ 
                     inputHeader[1] +" "+ 
                     inputHeader[2] +" "+ 
                     inputHeader[3] +" "+ 
                     inputHeader[4] + "\n\r");

        // dataLen is 0 only before this record's buffers are allocated, so a resumed call skips
        // validation and allocation.
        if(dataLen == 0)
        {
            // Rejects a header whose type is outside CHANGECIPHER to APPDATA or whose version
            // bytes differ from sslVersion, unless serverHello is set and the minor byte is at
            // most 1.
            if((inputHeader[0] < CHANGECIPHER || inputHeader[0] > APPDATA ||
                inputHeader[1] != (byte)(sslVersion >>4)  || inputHeader[2] != (byte)(sslVersion&0xF)) &&
                (!serverHello || inputHeader[2] > 1))
            {
                alert(FATAL, UNEXP_MSG);
                throw new IOException("Bad record header");
            }

            chunk = null;
            // Length bytes are masked to unsigned, so bytes 0x12 and 0x34 give 4660.
            dataLen = ((inputHeader[3]&0xFF) << 8)+(inputHeader[4]&0xFF);
            Debug.Sec("J: ReadRecordRaw: dataLen "+ dataLen + " \n\r");
            // Only application records larger than CHUNK_SIZE are split; a record of any other
            // type goes into one inputData array whatever its size.
            if(dataLen > (CHUNK_SIZE) && expectedType == APPDATA)
            {
                try
                {
                    int rest = dataLen;
                    // Ceiling of dataLen over CHUNK_SIZE, minus one when the tail is shorter than
                    // SPARE_SIZE. For 8200 bytes this gives 3, then 2 because 8200 % 4096 is 8,
                    // and the loop builds chunks of 4096 and 4104. For 10000 bytes the tail of
                    // 1808 is kept, giving 4096, 4096 and 1808.
                    chunks = (dataLen+CHUNK_SIZE-1)/CHUNK_SIZE;
                    if(dataLen%CHUNK_SIZE < SPARE_SIZE) chunks--; 
                    chunk = new byte[chunks][];
                    for(int i=0; i<chunks; i++)
                    {
                        int blen;
                        // The last chunk takes whatever remains, which may exceed CHUNK_SIZE by up
                        // to SPARE_SIZE-1 bytes.
                        if(i == chunks-1)
                        {
                            blen = rest;
                        }
                        else
                        {
                            blen = (rest > CHUNK_SIZE)? CHUNK_SIZE:rest;
                        }
                        chunk[i] = new byte[blen];
                        rest-=blen;
                    }
                    chunked = true;
                }
                catch (OutOfMemoryError e)
                {
                    Debug.Sec("J: ReadRecordRaw: OutOfMemoryError - chunk #"+ 
                              chunks + "\n\r");
                    throw(e);
                }
            }
            else
            {
                try
                {   
                    inputData = new byte[dataLen];
                }
                catch (OutOfMemoryError e)
                {
                    Debug.Sec("J: ReadRecordRaw: OutOfMemoryError - needed "+ 
                              dataLen + "\n\r");
                    throw(e);
                }
                chunked = false;
            }
        }

        if(!chunked)
        {
            while(dataRead < dataLen)
            {
                if(!wait && in.available() == 0)
                {
                    return false;
                }
                int readLen = in.read(inputData, dataRead,
                                      dataLen-dataRead);
                if(readLen <= 0)
                {
                throw new IOException(
                    "Error while reading record");
                }
                dataRead+=readLen;
            }
            // Header and payload are handed to native code together, and its result becomes
            // decodedLength.
            if(iEncrypted)
            {
                decodedLength = decode();
                if(decodedLength < 0)
                    throw new IOException(
                        "Decode error while reading record");
            }
            else
            {
                decodedLength = dataRead;
            }
            Debug.Sec("J: ReadRecordRaw: non chunked decodedLength " +
                      decodedLength + " \n\r");
        }
        else
        {
            // Chunked records are read to completion in one call with no availability check, so
            // this path blocks even when wait is false.
            for(int i = 0; i < chunks; i++)
            {
                int filled = 0;
                int len = chunk[i].length;
                Debug.Sec("J: ReadRecordRaw: chunk: " + i + "  Reading:"+
                             len + "\n\r");
                while(filled < len)
                {
                    int readLen = in.read(chunk[i], filled, len-filled);
                    if(readLen <= 0)
                    {
                        throw new IOException(
                            "Error while reading record");
                    }
                    filled+=readLen;
                }
                // When the loop ends, dataRead equals dataLen, the sum of the chunk lengths.
                dataRead+=len;
            }
            
            if(iEncrypted)
            {
                decodedLength = decodeChunked();
                if(decodedLength < 0)
                throw new IOException(
                    "Decode error while reading record");
            }
            else
            {
                decodedLength = dataRead;
            }
            Debug.Sec("J: ReadRecordRaw: chunked decodedLength " + 
                              decodedLength + " \n\r");
        }
            
        // Input turns secure only after this CHANGECIPHER record was read and handled in clear, so
        // the next record is the first to be decoded.
        if(inputHeader[0] == CHANGECIPHER)
        {
            Debug.Sec("J: Secure mode on input\n\r");
            iEncrypted = true;
        }
        // Clearing hdrCount marks the record finished, so the next call starts a new header.
        hdrCount = 0;

        return true;
    }
  
    /**
     * Starts with both directions unencrypted and the version set to 0x31; hMem and ctx are only
     * passed on to the native calls.
     */
    Record(InputStream in, OutputStream out, Object hMem, byte[] ctx)
    {
        Debug.Sec("J: new Record\n\r");
        this.in = in;
        this.out = out;
        this.ctx = ctx;
        hNativeMem = hMem;
        sslVersion = 0x31;
        iEncrypted = false;
        oEncrypted = false;
        serverHello = false;
        inputHeader = new byte[HEADER_SIZE];
    }
    /**
     * The parameter buf is the record buffer; the field ctx holds the native context.
     */
    private int encode(byte[] buf, int len)
        throws IOException
    {
        Debug.Sec("J: Record.encode()\n\r");
        return tlsEncode(this.ctx, buf, len, hNativeMem);
    }

    private int decode() throws IOException
    {
        Debug.Sec("J: Record.decode()\n\r");
        return tlsDecode(this.ctx, inputHeader, inputData, hNativeMem);
    }

    private int decodeChunked() throws IOException
    {
        Debug.Sec("J: Record.decodeChunked()\n\r");
        return tlsDecodeChunked(this.ctx, inputHeader, chunk, hNativeMem);
    }

    // Requesting native functions
    native int tlsEncode(byte ctx[], byte inp[], int len, Object n)
        throws IOException;
    /**
     * Each native call receives the shared context and the memory object; readRecordRaw treats a
     * negative return from either decode function as a failure.
     */
    native int tlsDecode(byte ctx[], byte hdr[], byte dat[], Object n)
        throws IOException;
    native int tlsDecodeChunked(byte ctx[], byte hdr[], Object dat[], Object n)
        throws IOException;
}
