package device.com.siemens.imp.io.tls;

import static device.com.siemens.imp.io.tls.SSLStreamConnection.jce;
import static device.com.siemens.imp.io.tls.SSLStreamConnection.state;

import device.com.siemens.imp.io.tls.SSLStreamConnection.State;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Mac;

/**
 * Module stand-in for the TLS firmware's record protection (RFC 2246 6.2.3): HMAC-SHA1 over
 * sequence number, header and content, then CBC padding and AES-128-CBC, the IV chained from
 * record to record.
 */
public class Record {

    private static final int HEADER = 5;
    private static final int MAC = 20;

    /** Protects the record in rec (header and len - 5 content bytes) in place; the bytes to send. */
    public static int tlsEncode(Object self, byte[] ctx, byte[] rec, int len, Object mem) {
        State s = state(ctx);
        int n = len - HEADER;
        System.arraycopy(mac(s.macOut, s.seqOut++, rec, rec, HEADER, n), 0, rec, len, MAC);
        int pad = 15 - (n + MAC) % 16;
        Arrays.fill(rec, len + MAC, len + MAC + pad + 1, (byte) pad);
        int sealed = n + MAC + pad + 1;
        jce(() -> s.encrypt.update(rec, HEADER, sealed, rec, HEADER));
        rec[3] = (byte) (sealed >> 8);
        rec[4] = (byte) sealed;
        return HEADER + sealed;
    }

    public static int tlsDecode(Object self, byte[] ctx, byte[] hdr, byte[] dat, Object mem) {
        return open(state(ctx), hdr, dat);
    }

    /** The chunks hold one record; the plaintext runs on from the start of the first chunk. */
    public static int tlsDecodeChunked(Object self, byte[] ctx, byte[] hdr, Object[] dat, Object mem) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Object chunk : dat) {
            all.writeBytes((byte[]) chunk);
        }
        byte[] record = all.toByteArray();
        int n = open(state(ctx), hdr, record);
        int at = 0;
        for (Object chunk : dat) {
            byte[] c = (byte[]) chunk;
            System.arraycopy(record, at, c, 0, c.length);
            at += c.length;
        }
        return n;
    }

    /** Decrypts dat in place and checks padding and MAC; the plaintext length, negative if bad. */
    static int open(State s, byte[] hdr, byte[] dat) {
        if (dat.length < 32 || dat.length % 16 != 0) {
            return -1;
        }
        jce(() -> s.decrypt.update(dat, 0, dat.length, dat, 0));
        int pad = dat[dat.length - 1] & 0xff;
        int n = dat.length - MAC - pad - 1;
        if (n < 0) {
            return -2;
        }
        for (int i = n + MAC; i < dat.length; i++) {
            if (dat[i] != (byte) pad) {
                return -2;
            }
        }
        byte[] mac = mac(s.macIn, s.seqIn++, hdr, dat, 0, n);
        return MessageDigest.isEqual(mac, Arrays.copyOfRange(dat, n, n + MAC)) ? n : -3;
    }

    /** HMAC over sequence number, type and version of the header, length and content. */
    static byte[] mac(Mac mac, long seq, byte[] hdr, byte[] content, int off, int n) {
        mac.update(ByteBuffer.allocate(13).putLong(seq).put(hdr, 0, 3).putShort((short) n).array());
        mac.update(content, off, n);
        return mac.doFinal();
    }
}
