/*
 * Opens a secured stream connection over caller-supplied raw streams. The constructor allocates a
 * native context of the size reported by getContextSize, wraps the streams in a Record, runs the
 * Handshake on that record and keeps the negotiated certificate, cipher suite and protocol
 * strings. Callers may then open the single SSLIn and the single SSLOut once each. The connection
 * flag and the two stream states decide when cleanupIfNeeded closes the record layer and frees the
 * native context: this happens only once the connection is closed and neither stream is still
 * OPEN, whichever of the three closes comes last.
 */
package com.siemens.imp.io.tls;

import com.siemens.debug.Debug;
import com.siemens.imp.misc.NativeMem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SecurityInfo;
import javax.microedition.io.StreamConnection;

/**
 * This class implements <code>StreamConnection</code>
 * on top of the TLS record layer.
 */
public class SSLStreamConnection implements StreamConnection
{
    static final boolean DebugTls = Record.DebugTls;
    /**
     * Looked up once when the class loads; each connection allocates a ctx array of this size.
     */
    private static int contextSize = getContextSize();
    /**
     * One native memory object shared by every connection's record layer and handshake.
     */
    private static final NativeMem mem = new NativeMem();
    /**
     * Stream states; both state fields start at 0 (READY), so each stream can be opened once and,
     * once CLOSED, never reopened.
     */
    static final int READY = 0;
    static final int OPEN = 1;
    static final int CLOSED = 2;

    //====================================================
    // private fields:
    //====================================================

    // -- stream connection data
    private String host;
    private int    port;

    // -- core SSL content
    private Record rec;

    // -- upper INput and OUTput streams
    private SSLIn uin;
    private SSLOut uout;

    // -- underlying streams
    private InputStream sin;
    private OutputStream sout;

    // -- connection status
    private boolean copen;
    /**
     * Set to CLOSED by SSLIn and SSLOut when they close, then read by cleanupIfNeeded.
     */
    int inputStreamState;
    int outputStreamState;

    // -- security info elements
    private X509Certificate serverCert;
    private String cipherSuite;
    private String protocolVersion;
    private String protocolName;
    /**
     * Set only after the handshake completes.
     */
    private boolean secureConnection;

    // -- ssl specific elements
    byte ctx[];

    /**
     * Constructor: Open Stream
     */
    public SSLStreamConnection(String name,
                              int port,
                              InputStream inStream,
                              OutputStream outStream)
        throws IOException
    {
        Debug.Sec("J: new SSLStreamConnection: " + name + ":" + port+ "\n\r");

        // Set to default 'closed' state
        rec    = null;
        uin    = null;
        uout   = null;
        sin    = null;
        sout   = null;
        host   = null;
        this.port = 0;
        copen  = false;
        secureConnection = false;

        // --------------------------
        // check/setup parameters
        // --------------------------
        if( ( inStream == null ) || ( outStream == null ) ) {
            // Both raw streams are required; a missing one fails before any native context is
            // allocated.
            throw new IllegalArgumentException( "SSLStreamConnection: stream missing" );
        }

        // --------------------------
        // try to open the connection
        // --------------------------
        host   = name;
        this.port = port;
        sin    = inStream;
        sout   = outStream;                    
        // The same array goes to the Record and the Handshake, so whatever state the handshake
        // leaves in it is what the record layer's native calls use.
        ctx = new byte[contextSize];
        rec = new Record(sin, sout, mem, ctx);

        // Both streams exist from the start but are handed out only through openInputStream and
        // openOutputStream.
        uin = new SSLIn(rec, this);
        uout = new SSLOut(rec, this);

        try {
            Handshake handshake = new Handshake(ctx, name, port, rec, mem);
            handshake.doHandShake();
            serverCert = handshake.serverCert;
            cipherSuite = handshake.cipherSuite;
            protocolVersion = handshake.protocolVersion;
            protocolName = handshake.protocolName;
            secureConnection = true;
            Debug.Sec("Protocol: " + protocolName + " " + protocolVersion + " " + cipherSuite + "\n\r");
        } catch (IOException e) {
            // On handshake failure copen is still false and neither stream is OPEN, so cleanup
            // closes the record layer and frees the native context before the exception
            // propagates.
            cleanupIfNeeded();
            throw e;
        }

        // everything seems to be fine -> mark connection as open
        copen = true;
        // Register the native cleanup routine
        registerCleanup();
    }

    public synchronized InputStream openInputStream() throws IOException
    {
        Debug.Sec("J: SSLStreamConnection.openInputStream()\n\r");
        // -- check if connection still open!
        if ( ! copen ) {
            throw new IOException( "Connection closed" );
        }
        // A second open, or an open after the stream was closed, fails because the state is no
        // longer READY.
        if( inputStreamState != READY ) {
            throw new IOException( "Input stream already opened" );
        }
        inputStreamState = OPEN;
        return uin;     
    }

    public synchronized OutputStream openOutputStream() throws IOException
    {
        Debug.Sec("J: SSLStreamConnection.openOutputStream()\n\r");
        // -- check if connection still open!
        if ( ! copen ) {
            throw new IOException( "Connection closed" );
        }
        if( outputStreamState != READY ) {
            throw new IOException( "Output stream already opened" );
        }
        outputStreamState = OPEN;
        return uout;     
    }

    public DataInputStream openDataInputStream() throws IOException
    {
        Debug.Sec("J: SSLStreamConnection.openDataInputStream()\n\r");
        // Fails in the same cases as openInputStream, because it claims the stream through it.
        return new DataInputStream(openInputStream());
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
        Debug.Sec("J: SSLStreamConnection.openDataOutputStream()\n\r");
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Only marks the connection closed; if a stream is still open, the record layer and native
     * context stay alive until that stream is closed too.
     */
    public synchronized void close() throws IOException {
        Debug.Sec("J: SSLStreamConnection.close()\n\r");
        if( copen ) {
            copen = false;
            cleanupIfNeeded();
        }
    }

    // get Security Information 
    public SecurityInfo getSecurityInfo() throws IOException
    {
        Debug.Sec("J: SSLStreamConnection.getSecurityInfo()\n\r");
        // -- check if connection still open!
        if ( ! copen ) {
            throw new IOException( "Connection closed" );
        }
        // A new view object on each call; it reads this connection's fields rather than copying
        // them.
        return ( new SSLSecurityInfo ( this ) );
    }

    public X509Certificate getServerCertificate()
    {
        Debug.Sec("J: SSLStreamConnection.getServerCert()\n\r");
        return ( serverCert );
    }

    String getCipherSuite()
    {
        Debug.Sec("J: SSLStreamConnection.getCipherSuite() -> " + 
                     cipherSuite + "\n\r");
        return ( cipherSuite );
    }

    /**
     * True once the handshake has completed in the constructor; a connection whose handshake
     * failed is never returned to the caller.
     */
    public boolean isSecure()
    {
        Debug.Sec("J: SSLStreamConnection.isSecure() -> " + 
                     cipherSuite + "\n\r");
        return ( secureConnection );
    }

    public String getProtocolVersion()
    {
        Debug.Sec("J: SSLStreamConnection.getProtocolVersion() -> " + 
                     protocolVersion + "\n\r");
        return ( protocolVersion );
    }

    public String getProtocolName()
    {
        Debug.Sec("J: SSLStreamConnection.getProtocolName () -> " + 
                     protocolName + "\n\r");
        return ( protocolName );
    }

    // Closes the record layer and the native context if the connection
    // and both Input- and OutputStream are no longer open
    void cleanupIfNeeded() throws IOException
    {
        Debug.Sec("J: SSLStreamConnection.cleanupIfNeeded()\n\r");
        // A null rec means cleanup has already run, so this path frees the native context at most
        // once.
        if( copen || inputStreamState == OPEN ||
            outputStreamState == OPEN || rec == null )
        {
            return;
        }
        // Sends close_notify and closes the raw streams before the native context is released.
        rec.closeConnection();
        rec = null;

        Debug.Sec("J: call native cleanupContext()\n\r");
        cleanupContext(ctx, mem);
    }

    // Requesting native functions
    native static int getContextSize();
    native void cleanupContext(byte ctx[], Object mem);
    private native void registerCleanup();
    protected native void finalize();
}
