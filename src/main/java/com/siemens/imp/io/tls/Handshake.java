/*
 * Drives the client side of an SSL 3.0 or TLS handshake over a Record object, while native methods
 * do the cryptography and message encoding; they share the ctx array and the hNativeMem handle.
 * doHandShake runs the sequence: it sends ClientHello and reads ServerHello. It then takes either
 * the full path (certificate, ServerHelloDone, key exchange, then ChangeCipherSpec and Finished
 * both ways) or the shorter resumed-session path. getNextHandshake cuts incoming messages out of
 * the current decoded record and tracks offsets when several messages share one record. After
 * success, the negotiated protocol, cipher suite and server certificate details are left in
 * package-visible fields.
 */
package com.siemens.imp.io.tls;

import com.siemens.debug.Debug;

import java.io.IOException;

class Handshake
{

    //////////////////////////////////////////////////////////////////////
    // Debugging ...

    static final boolean DebugTls = false;

    //////////////////////////////////////////////////////////////////////

    private final static byte HDR_SIZE = 4;

    // handshake types
    private final static byte HELLO_REQ = 0;
    private final static byte CLIENT_HELLO = 1;
    private final static byte SERVER_HELLO = 2;
    private final static byte SERVER_CERT = 11;
    private final static byte S_KEY_EXCHG = 12;
    private final static byte CERT_REQ = 13;
    private final static byte SERVER_DONE = 14;
    private final static byte CERT_VERIFY = 15;
    private final static byte C_KEY_EXCHG = 16;
    private final static byte FINISHED = 20;

    /**
     * Sentinel passed to getNextHandshake to skip its type check, so that doHandShake can read a
     * message of unknown type and switch on its first byte itself.
     */
    private final static byte ANY_HANDSHAKE = 127;

    private final static byte MAX_HASH_SIZE = 32;

    // cert entries (client native API)
    private final static int CRT_SERIALNUMBER = 0;
    private final static int CRT_SUBJECT = 1;
    private final static int CRT_ISSUER = 2;
    private final static int CRT_SUBJECTALTNAME = 3;
    /**
     * These indexes are for getCertLong and are numbered separately from the string entries above,
     * which are read with getCertString. So CRT_SIGALG and CRT_SERIALNUMBER both being 0 select
     * different fields.
     */
    private final static int CRT_SIGALG = 0;
    private final static int CRT_FROM = 1;
    private final static int CRT_UNTIL = 2;
    private final static int CRT_CHAINVERIF = 3;
    private final static int CRT_VERSION = 4;

    /////////////////////////////////////////////////////////////////////

    private String peerHost;

    private int peerPort;

    /**
     * Record layer whose inputData, decodedLength, sslVersion and serverHello fields are read and
     * written directly by the handshake steps below.
     */
    private Record rec;

    private byte[] sCert;

    private byte[] master;

    // next and current position within the receive buffer
    private int nextHskStart;
    /**
     * hskStart is the offset in rec.inputData of the message last returned by getNextHandshake;
     * the native process calls receive it as their index argument.
     */
    private int hskStart;

    // bytes in current handshake msg
    private int available;

    /** buffer used to process handshake messages */
    byte[] msgBuffer;

    /** native context */
    byte[] ctx;

    // pointer to native memory
    Object hNativeMem;

    /**
     * Set only by getSessionInfo, which runs at the end of either successful handshake path.
     */
    X509Certificate serverCert;

    /**
     * cipherSuite, protocolVersion and protocolName are likewise filled in only by getSessionInfo.
     */
    String cipherSuite;

    String protocolVersion;

    String protocolName;

    /**
     * The 1024-byte msgBuffer is reused for every outgoing handshake message that the native
     * builders produce; the length each one returns bounds what is written.
     */
    Handshake(byte[] c, String host, int port, Record r, Object hMem) {
        Debug.Sec(new StringBuffer().append("J: new Handshake: ").append(host).append(":").append(port)
                .append("\n\r").toString());
        ctx = c;
        // A null host passes the debug line but throws NullPointerException here, because
        // String(String) rejects null.
        peerHost = new String(host);
        peerPort = port;
        rec = r;
        msgBuffer = new byte[1024];
        // With all offsets at zero, the first getNextHandshake call reads a fresh record.
        nextHskStart = 0;
        hskStart = 0;
        available = 0;
        hNativeMem = hMem;
    } // Handshake

    /**
     * Wraps the text in an IOException so that both error paths share the alert-and-throw logic.
     */
    private void hskError(String msg) throws IOException {
        hskError(new IOException(msg));
    }

    /**
     * A fatal handshake-failure alert is sent to the peer before the exception is rethrown, so
     * this method never returns normally.
     */
    private void hskError(IOException ex) throws IOException {
        // fatal alert: handshake failure
        rec.alert(Record.FATAL, Record.BAD_HANDSHAKE);
        throw ex;
    } // hskError

    //////////////////////////////////////////////////////////////////
    // get handshake record of a certain type
    // the encapsulating record has previously stored
    private int getNextHandshake(byte hType) throws IOException {
        int hsklen;

        Debug.Sec("J: Handshake.getNextHandshake()\n\r");

        // get another TLS record (if there isn't more data to process)
        if (available == 0) {
            // A new record is read only when the previous one is used up. Several handshake
            // messages packed into one record are therefore returned one after another, by
            // advancing nextHskStart.
            rec.readRecord(true, Record.HANDSHAKE);
            // Fewer than four decoded bytes cannot hold even the type byte plus the three-byte
            // length.
            if (rec.decodedLength < HDR_SIZE)
                throw new IOException("TLS: getNextHandshake failed");
            // resync handshake bounderies (just to be sure ;)
            available = rec.decodedLength;
            nextHskStart = 0;
        }

        Debug.Sec(new StringBuffer().append("J: available").append(available).append("\r\n")
                .toString()); // DBG

        // process previously read records
        if (rec.inputData != null) {
            Debug.Sec(new StringBuffer().append("J: handshake ").append(hType).append(" <> ")
                    .append(rec.inputData[nextHskStart]).append("\r\n").toString());
            // The first header byte is the message type and must match unless ANY_HANDSHAKE was
            // requested.
            if ((hType != ANY_HANDSHAKE) && (hType != rec.inputData[nextHskStart])) {
                // not the expected handshake message
                throw new IOException("TLS: unexpected Handshake type");
            }
            // decode handshake length
            hsklen = ((rec.inputData[nextHskStart + 1] & 0xff) << 16)
                    + ((rec.inputData[nextHskStart + 2] & 0xff) << 8)
                    + (rec.inputData[nextHskStart + 3] & 0xff) + HDR_SIZE;
            // hsklen counts the header plus the body. For example, bytes 0x0B 0x00 0x01 0x2C give
            // type 11 and a body of 0x00012C = 300 bytes, so hsklen is 304.
            Debug.Sec(new StringBuffer().append("J: hsklen").append(hsklen).append("\r\n")
                    .toString());
            // A message that extends past the decoded data is rejected rather than assembled from
            // the next record.
            if (available < hsklen)
                throw new IOException("TLS: getNextHandshake not enought data");
            // nextHskStart and available move past this message, so the next call continues in the
            // same record; a fresh read happens once available reaches zero.
            hskStart = nextHskStart;
            nextHskStart += hsklen;
            available -= hsklen;
            return hsklen; // ready for processing
        }
        // no buffered record data available
        throw new IOException("TLS: chunked Handshake not supported");

    } // getNextHandshake

    //////////////////////////////////////////////////////////////////
    // compose a client Hello packet and write it to the flow
    private void sndClientHello() throws IOException {

        Debug.Sec("J: Handshake.sndClientHello()\n\r");

        // first create a handshake message ...
        int len = makeClientHelloMsg(ctx, peerHost, peerPort, msgBuffer, hNativeMem);
        // The native builder signals failure with a negative length.
        if (len < 0) {
            Debug.Sec(new StringBuffer().append("J: TLS makeClientHello failed (").append(len)
                    .append("\n\r").toString());
            throw new IOException("TLS: makeClientHello failed");
        }

        // write it as a TLS record
        rec.writeRecord(Record.HANDSHAKE, msgBuffer, 0, len);

        // now we are waiting for a server hello
        rec.serverHello = true;

    } // sndClientHello

    //////////////////////////////////////////////////////////////////
    // wait for and process incoming server hello
    private void rcvServerHello() throws IOException {

        Debug.Sec("J: Handshake.rcvServerHello()\n\r");

        // get the serverHello message ...
        int hsklen = getNextHandshake(SERVER_HELLO);

        // process it
        byte sslVersion = processServerHello(ctx, rec.inputData, hskStart, hsklen, hNativeMem);

        // A negative byte means the ServerHello was rejected. Otherwise it is the negotiated
        // version, which getSessionInfo later maps to a protocol name.
        if (sslVersion < 0) {
            Debug.Sec(new StringBuffer().append("J: TLS Bad ServerHello (").append(sslVersion)
                    .append("\n\r").toString());
            throw new IOException("TLS: Bad ServerHello");
        }

        // This replaces the initial version from initHandshake and clears the flag that
        // sndClientHello set.
        rec.sslVersion = sslVersion;
        rec.serverHello = false;

    } // rcvServerHello

    //////////////////////////////////////////////////////////////////
    // store the certificate
    private void rcvCertificates() throws IOException {

        Debug.Sec("J: Handshake.rcvCertificates()\n\r");

        // get the certificate
        int hsklen = getNextHandshake(SERVER_CERT);

        // process it
        int verify = processCertPacket(ctx, rec.inputData, hskStart, hsklen, hNativeMem);
        // Only negative results are failures; zero and positive values are accepted.
        if (verify < 0) {
            Debug.Sec(new StringBuffer().append("J: TLS Bad Certificate packet (")
                    .append(verify).append(")\n\r").toString());
            throw new IOException("TLS: Bad Certificate packet");
        }

    } // rcvCertificates

    //////////////////////////////////////////////////////////////////
    // compose a client key-exchange packet and write it to the flow
    private void sndKeyExchg() throws IOException {

        // In doHandShake this runs after processServerHelloDone and before computeSecrets; its
        // returned length is written unchecked.
        Debug.Sec("J: Handshake.sndKeyExchg()\n\r");

        // first create a handshake message ...
        int len = makeKeyExchg(ctx, msgBuffer, hNativeMem);

        // write it as a TLS record
        rec.writeRecord(Record.HANDSHAKE, msgBuffer, 0, len);
    } // sndKeyExchg

    //////////////////////////////////////////////////////////////////
    // send an Change Cipher Packet
    private void sndChangeCipherSpec() throws IOException {

        // create change cipher packet
        byte[] msg = new byte[1];

        Debug.Sec("J: Handshake.sndChangeCipherSpec()\n\r");
        // The ChangeCipherSpec body is the single byte 1, the same value rcvChangeCipher demands
        // from the server.
        msg[0] = 1;

        // write it as a TLS record
        rec.writeRecord(Record.CHANGECIPHER, msg, 0, 1);
    } // sndChangeCipherSpec

    //////////////////////////////////////////////////////////////////
    // compose a Finished packet and write it ciphered to the flow
    private void sndClientFinished() throws IOException {

        // msgBuffer is overwritten here; the ClientHello and key exchange it held earlier have
        // already been written.
        Debug.Sec("J: Handshake.sndClientFinished()\n\r");

        // first create a handshake message ...
        int len = makeClientFinished(ctx, msgBuffer, hNativeMem);

        // write it as a TLS record
        rec.writeRecord(Record.HANDSHAKE, msgBuffer, 0, len);

    } // sndClientFinished

    //////////////////////////////////////////////////////////////////
    // process an the incoming Change Cipher Packet
    private void rcvChangeCipher() throws IOException {

        // ChangeCipherSpec must start its own record, so leftover handshake bytes in the current
        // record are an error.
        Debug.Sec(new StringBuffer().append("J: Handshake.rcvChangeCipher avail: ").append(
                available).append("\n\r").toString());

        // must be the first in a record
        if (available != 0)
            throw new IOException("TLS: ServerChangeCipher error");

        // get next Record
        rec.readRecord(true, Record.CHANGECIPHER);
        // The record must decode to exactly one byte with value 1.
        if ((rec.inputData == null) || (rec.inputData.length != 1) || (rec.inputData[0] != 1)) {
            throw new IOException("TLS: ServerChangeCipher error");
        }
        // Keeping available at zero makes the next getNextHandshake read a fresh record, instead
        // of parsing the ChangeCipherSpec byte as a handshake header.
        available = 0;
    } // rcvChangeCipher

    //////////////////////////////////////////////////////////////////
    // wait for and process incoming ciphered Finished record
    private void rcvServerFinished() throws IOException {

        int verify;
        int hsklen;

        Debug.Sec("J: Handshake.rcvServerFinished() enter\n\r");

        // get the finished message ...
        hsklen = getNextHandshake(FINISHED);

        // process it
        verify = processServerFinished(ctx, rec.inputData, hskStart, hsklen, hNativeMem);

        // Unlike the certificate check, only exactly zero counts as success here.
        if (verify != 0) {
            Debug.Sec(new StringBuffer().append("J: TLS Bad server finished (").append(verify)
                    .append("\n\r").toString());
            throw new IOException("TLS: Bad server finished");
        }

        Debug.Sec("J: Handshake.rcvServerFinished() leave\n\r");

    } // rcvServerFinished

    //////////////////////////////////////////////////////////////////
    // after completed handkshake: deliver all info of actual session
    private void getSessionInfo() throws IOException {

        Debug.Sec("J: Handshake.getSessionInfo()\n\r");

        // 48 (0x30): SSL 3.0 major/minor version
        if (rec.sslVersion == 48) {
            protocolVersion = "3.0";
            protocolName = "SSL";
        } else {
            // Every version other than 48 is reported as TLS with the version string 3.1.
            protocolVersion = "3.1";
            protocolName = "TLS";
        }

        cipherSuite = getCipherSuite(ctx, hNativeMem);

        serverCert = new X509Certificate();
        serverCert.serialNumber = getCertString(ctx, CRT_SERIALNUMBER, hNativeMem);
        serverCert.subject = getCertString(ctx, CRT_SUBJECT, hNativeMem);
        serverCert.issuer = getCertString(ctx, CRT_ISSUER, hNativeMem);
        serverCert.subjectAltName = getCertString(ctx, CRT_SUBJECTALTNAME, hNativeMem);

        // sigAlg, chainVerif and version are narrowed from long to int, which drops any high bits;
        // from and until stay long.
        serverCert.sigAlg = (int) getCertLong(ctx, CRT_SIGALG, hNativeMem);
        serverCert.from = getCertLong(ctx, CRT_FROM, hNativeMem);
        serverCert.until = getCertLong(ctx, CRT_UNTIL, hNativeMem);
        serverCert.chainVerif = (int) getCertLong(ctx, CRT_CHAINVERIF, hNativeMem);
        serverCert.version = (int) getCertLong(ctx, CRT_VERSION, hNativeMem);

        Debug.Sec(new StringBuffer().append("J: from:  ").append(serverCert.from).append("\n\r")
                .toString());
        Debug.Sec(new StringBuffer().append("J: until: ").append(serverCert.until)
                .append("\n\r").toString());
        Debug.Sec(new StringBuffer().append("J: verif: ").append(serverCert.chainVerif).append(
                "\n\r").toString());

    } // getSessionInfo

    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    // perform the TLS handshake after the TCP connection is established
    void doHandShake() throws IOException {

        int hsklen;

        Debug.Sec("J: Handshake.doHandShake()\n\r");

        // rec.sslVersion holds this native initial value until rcvServerHello replaces it with the
        // negotiated one.
        rec.sslVersion = initHandshake(ctx, hNativeMem);

        // [client hello] --->>
        try {
            sndClientHello();

            // [server hello] <<---
            rcvServerHello();
        } catch (IOException ex) {
            // hskError always rethrows, so a failed hello exchange never reaches the second block,
            // and the session cache is left untouched on this path.
            hskError(ex);
        }

        try {
            // After the ServerHello, the native side decides whether a cached session is resumed.
            // That path skips certificates and key exchange, and the server sends ChangeCipherSpec
            // and Finished before the client does.
            if (false == resumedSession(ctx, hNativeMem)) {
                // [certificate (optional) client_key_exchange
                // (optional) certificate_verify
                rcvCertificates();

                // The message after the certificate is read without a fixed type, so the switch
                // can name unsupported messages before rejecting them.
                hsklen = getNextHandshake(ANY_HANDSHAKE);
                switch (rec.inputData[hskStart]) {
                    default:
                        throw new IOException("TLS: Bad Handshake");
                    case S_KEY_EXCHG:
                        throw new IOException("TLS: ServerKeyExchange not implemented");
                    case CERT_REQ:
                        throw new IOException("TLS: ServerCertificateRequest not implemented");
                    case SERVER_DONE:
                        // Only ServerHelloDone lets the full handshake continue.
                        break;
                }
                // [server hello done]
                processServerHelloDone(ctx, rec.inputData, hskStart, hsklen, hNativeMem);
                // ---------------------------------------------------------

                // [key exchange] --->>
                sndKeyExchg();

                // true selects key derivation for a new session. The client Finished value is
                // computed before any cipher change is sent.
                computeSecrets(ctx, true, hNativeMem);
                computeClientFinished(ctx, hNativeMem);

                // [change cipher] --->>
                sndChangeCipherSpec();

                // [finished client] --->>
                initCiphering(ctx, hNativeMem);
                // initCiphering runs between sending ChangeCipherSpec and sending Finished, so
                // Finished is the first message written after the switch.
                sndClientFinished();

                // [change cipher] <<---
                // [finished server] <<---
                computeServerFinished(ctx, hNativeMem);
                // The server Finished value is computed before the server's ChangeCipherSpec and
                // Finished are read.
                rcvChangeCipher();
                rcvServerFinished();

                Debug.Sec("J: Handshake succeeded\n\r");
                // Only a new session that passed the server Finished check is cached; the resumed
                // path does not cache again.
                cacheSession(ctx, hNativeMem);

                getSessionInfo();
            } else {
                // [change cipher] <<---
                computeSecrets(ctx, false, hNativeMem);
                computeServerFinished(ctx, hNativeMem);
                initCiphering(ctx, hNativeMem);
                rcvChangeCipher();

                // [finished server] <<---
                rcvServerFinished();

                // [change cipher] --->>
                // [finished client] --->>
                computeClientFinished(ctx, hNativeMem);
                // On resumption the client answers last, after verifying the server's Finished.
                sndChangeCipherSpec();
                sndClientFinished();

                Debug.Sec("J: resumed Handshake succeeded\n\r");

                getSessionInfo();
            }
        } catch (IOException e) {
            Debug.Sec("J: Handshake failed\n\r");
            // Any failure after the hello exchange, including one in getSessionInfo, removes the
            // session from the cache before the alert is sent.
            uncacheSession(ctx, hNativeMem);
            hskError(e);
        }

    } // doHandShake

    /**
     * Every native call receives ctx and hNativeMem, so all handshake state between steps lives
     * there.
     */
    native byte initHandshake(byte[] ctx, Object hMem);

    native void initCiphering(byte[] ctx, Object hMem);

    native boolean resumedSession(byte[] ctx, Object hMem);

    native void cacheSession(byte[] ctx, Object hMem);

    native void uncacheSession(byte[] ctx, Object hMem);

    native String getCipherSuite(byte[] ctx, Object hMem);

    native String getCertString(byte[] ctx, int entry, Object hMem);

    native long getCertLong(byte[] ctx, int entry, Object hMem);

    /**
     * The builders write into the given array and return the byte count; only sndClientHello
     * checks it for a negative value.
     */
    native int makeClientHelloMsg(byte[] ctx, String host, int port, byte[] msg, Object hMem);

    native int makeKeyExchg(byte[] ctx, byte[] msg, Object hMem);

    native int makeClientFinished(byte[] ctx, byte[] msg, Object hMem);

    native void computeSecrets(byte[] ctx, boolean newSession, Object hMem);

    native int computeClientFinished(byte[] ctx, Object hMem);

    native int computeServerFinished(byte[] ctx, Object hMem);

    /**
     * The process methods receive rec.inputData with hskStart and hsklen, which locate one
     * complete message including its four-byte header.
     */
    native byte processServerHello(byte[] ctx, byte[] msg, int index, int length, Object hMem);

    native void processServerHelloDone(byte[] ctx, byte[] msg, int index, int length, Object hMem);

    native int processCertPacket(byte[] ctx, byte[] msg, int index, int length, Object hMem);

    native int processServerFinished(byte[] ctx, byte[] msg, int index, int length, Object hMem);

}
