package device.com.siemens.imp.io.tls;

import static com.siemens.imp.io.tls.X509Certificate.*;
import static device.com.siemens.imp.io.tls.SSLStreamConnection.jce;
import static device.com.siemens.imp.io.tls.SSLStreamConnection.state;

import device.com.siemens.imp.io.tls.SSLStreamConnection.Session;
import device.com.siemens.imp.io.tls.SSLStreamConnection.State;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Module stand-in for the TLS firmware's handshake: a TLS 1.0 client (RFC 2246) with RSA key
 * exchange and TLS_RSA_WITH_AES_128_CBC_SHA. It builds and parses the handshake messages, keeps
 * every message built or processed for the Finished hashes, derives the keys, caches finished
 * sessions per host and port, and verifies the server's chain against module.cacerts.
 */
public class Handshake {

    static final short SUITE = 0x002F;
    static final SecureRandom secureRandom = new SecureRandom();

    public static byte initHandshake(Object self, byte[] ctx, Object mem) {
        SSLStreamConnection.newState(ctx);
        return 0x31;
    }

    public static int makeClientHelloMsg(Object self, byte[] ctx, String host, int port, byte[] msg, Object mem) {
        State s = state(ctx);
        s.peer = host + ":" + port;
        s.offered = SSLStreamConnection.sessions.get(s.peer);
        s.clientRandom = random(32);
        ByteBuffer.wrap(s.clientRandom).putInt((int) (System.currentTimeMillis() / 1000));
        byte[] id = s.offered == null ? new byte[0] : s.offered.id();
        ByteBuffer body = ByteBuffer.allocate(41 + id.length).put((byte) 3).put((byte) 1).put(s.clientRandom)
                .put((byte) id.length).put(id).putShort((short) 2).putShort(SUITE).put((byte) 1).put((byte) 0);
        return message(s, msg, 1, body.array());
    }

    public static byte processServerHello(Object self, byte[] ctx, byte[] msg, int index, int length, Object mem) {
        State s = state(ctx);
        s.messages.write(msg, index, length);
        try {
            ByteBuffer b = ByteBuffer.wrap(msg, index + 4, length - 4);
            short version = b.getShort();
            s.serverRandom = take(b, 32);
            s.sessionId = take(b, b.get() & 0xff);
            if (version != 0x0301 || b.getShort() != SUITE || b.get() != 0) {
                return -1;
            }
        } catch (BufferUnderflowException e) {
            return -2;
        }
        s.resumed = s.offered != null && s.sessionId.length > 0 && Arrays.equals(s.sessionId, s.offered.id());
        return 0x31;
    }

    public static boolean resumedSession(Object self, byte[] ctx, Object mem) {
        return state(ctx).resumed;
    }

    public static int processCertPacket(Object self, byte[] ctx, byte[] msg, int index, int length, Object mem) {
        State s = state(ctx);
        s.messages.write(msg, index, length);
        try {
            ByteBuffer b = ByteBuffer.wrap(msg, index + 4, length - 4);
            if (uint24(b) != b.remaining()) {
                return -1;
            }
            List<X509Certificate> chain = new ArrayList<>();
            while (b.hasRemaining()) {
                byte[] der = take(b, uint24(b));
                chain.add((X509Certificate) x509().generateCertificate(new ByteArrayInputStream(der)));
            }
            s.chain = chain;
            return chain.isEmpty() ? -1 : 0;
        } catch (BufferUnderflowException | CertificateException e) {
            return -2;
        }
    }

    public static void processServerHelloDone(Object self, byte[] ctx, byte[] msg, int index, int length, Object mem) {
        state(ctx).messages.write(msg, index, length);
    }

    public static int makeKeyExchg(Object self, byte[] ctx, byte[] msg, Object mem) {
        State s = state(ctx);
        s.premaster = random(48);
        s.premaster[0] = 3;
        s.premaster[1] = 1;
        byte[] secret = jce(() -> {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, s.chain.get(0).getPublicKey());
            return rsa.doFinal(s.premaster);
        });
        return message(s, msg, 16, ByteBuffer.allocate(2 + secret.length).putShort((short) secret.length).put(secret).array());
    }

    public static void computeSecrets(Object self, byte[] ctx, boolean newSession, Object mem) {
        State s = state(ctx);
        if (newSession) {
            s.master = prf(s.premaster, "master secret", concat(s.clientRandom, s.serverRandom), 48);
            s.premaster = null;
        } else {
            s.master = s.offered.master();
            s.chain = s.offered.chain();
        }
        s.keyBlock = prf(s.master, "key expansion", concat(s.serverRandom, s.clientRandom), 104);
    }

    public static int computeClientFinished(Object self, byte[] ctx, Object mem) {
        State s = state(ctx);
        s.clientFinished = finished(s, "client finished");
        return s.clientFinished.length;
    }

    public static int computeServerFinished(Object self, byte[] ctx, Object mem) {
        State s = state(ctx);
        s.serverFinished = finished(s, "server finished");
        return s.serverFinished.length;
    }

    /** Key block: client and server MAC secrets (20 each), keys (16 each), IVs (16 each). */
    public static void initCiphering(Object self, byte[] ctx, Object mem) {
        State s = state(ctx);
        byte[] k = s.keyBlock;
        s.macOut = hmac("HmacSHA1", Arrays.copyOfRange(k, 0, 20));
        s.macIn = hmac("HmacSHA1", Arrays.copyOfRange(k, 20, 40));
        s.encrypt = aes(Cipher.ENCRYPT_MODE, k, 40, 72);
        s.decrypt = aes(Cipher.DECRYPT_MODE, k, 56, 88);
        s.seqOut = 0;
        s.seqIn = 0;
    }

    public static int makeClientFinished(Object self, byte[] ctx, byte[] msg, Object mem) {
        State s = state(ctx);
        return message(s, msg, 20, s.clientFinished);
    }

    public static int processServerFinished(Object self, byte[] ctx, byte[] msg, int index, int length, Object mem) {
        State s = state(ctx);
        boolean match = length == 16
                && MessageDigest.isEqual(Arrays.copyOfRange(msg, index + 4, index + 16), s.serverFinished);
        s.messages.write(msg, index, length);
        return match ? 0 : -1;
    }

    public static void cacheSession(Object self, byte[] ctx, Object mem) {
        State s = state(ctx);
        if (s.sessionId.length > 0) {
            SSLStreamConnection.sessions.put(s.peer, new Session(s.sessionId, s.master, s.chain));
        }
    }

    public static void uncacheSession(Object self, byte[] ctx, Object mem) {
        SSLStreamConnection.sessions.remove(state(ctx).peer);
    }

    public static String getCipherSuite(Object self, byte[] ctx, Object mem) {
        return "TLS_RSA_WITH_AES_128_CBC_SHA";
    }

    /** Serial number (hex), subject, issuer, subject alternative names of the server's certificate. */
    public static String getCertString(Object self, byte[] ctx, int entry, Object mem) {
        X509Certificate c = state(ctx).chain.get(0);
        switch (entry) {
            case 0:
                return c.getSerialNumber().toString(16);
            case 1:
                return c.getSubjectX500Principal().getName();
            case 2:
                return c.getIssuerX500Principal().getName();
            default:
                Collection<List<?>> names = jce(c::getSubjectAlternativeNames);
                return names == null ? null
                        : names.stream().map(n -> String.valueOf(n.get(1))).collect(Collectors.joining(", "));
        }
    }

    /** Signature algorithm (numbered as X509Certificate.getSigAlgName), validity (s), CM_* code, version. */
    public static long getCertLong(Object self, byte[] ctx, int entry, Object mem) {
        List<X509Certificate> chain = state(ctx).chain;
        X509Certificate c = chain.get(0);
        switch (entry) {
            case 0:
                return List.of("MD5withRSA", "SHA1withRSA", "MD2withRSA").indexOf(c.getSigAlgName()) + 1;
            case 1:
                return c.getNotBefore().getTime() / 1000;
            case 2:
                return c.getNotAfter().getTime() / 1000;
            case 3:
                return verify(chain);
            default:
                return c.getVersion() - 1;
        }
    }

    /** The CM_* code of the chain, leaf first, against the certificates in module.cacerts. */
    static int verify(List<X509Certificate> chain) {
        try {
            chain.get(0).checkValidity();
        } catch (CertificateExpiredException e) {
            return CM_ERR_EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return CM_ERR_NOT_YET_VALID;
        }
        List<X509Certificate> trusted = trusted();
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate c = chain.get(i);
            for (X509Certificate t : trusted) {
                if (t.equals(c) || signs(t, c)) {
                    return CM_OK;
                }
            }
            if (i + 1 < chain.size() && !signs(chain.get(i + 1), c)) {
                return CM_ERR_BROKEN_CHAIN;
            }
        }
        X509Certificate top = chain.get(chain.size() - 1);
        return signs(top, top) ? CM_ERR_CHAINVALID_BUTSELFSIGNED : CM_ERR_UNRECOGNIZED_ISSUER;
    }

    static boolean signs(X509Certificate issuer, X509Certificate c) {
        if (!issuer.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
            return false;
        }
        try {
            c.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    static List<X509Certificate> trusted() {
        String file = System.getProperty("module.cacerts");
        if (file == null) {
            return List.of();
        }
        try (InputStream in = new FileInputStream(file)) {
            return new ArrayList<>((Collection<X509Certificate>) x509().generateCertificates(in));
        } catch (IOException | CertificateException e) {
            throw new IllegalStateException("module.cacerts: " + e, e);
        }
    }

    /** Writes the handshake message (4-byte header and body) into msg and the hash; its length. */
    static int message(State s, byte[] msg, int type, byte[] body) {
        msg[0] = (byte) type;
        msg[1] = (byte) (body.length >> 16);
        msg[2] = (byte) (body.length >> 8);
        msg[3] = (byte) body.length;
        System.arraycopy(body, 0, msg, 4, body.length);
        s.messages.write(msg, 0, body.length + 4);
        return body.length + 4;
    }

    static byte[] finished(State s, String label) {
        byte[] m = s.messages.toByteArray();
        return prf(s.master, label, concat(jce(() -> MessageDigest.getInstance("MD5").digest(m)),
                jce(() -> MessageDigest.getInstance("SHA-1").digest(m))), 12);
    }

    /** PRF of RFC 2246 5: P_MD5 over the first half of the secret XOR P_SHA-1 over the second. */
    static byte[] prf(byte[] secret, String label, byte[] seed, int n) {
        int half = (secret.length + 1) / 2;
        byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        byte[] out = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, n);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, n);
        for (int i = 0; i < n; i++) {
            out[i] ^= sha[i];
        }
        return out;
    }

    static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int n) {
        Mac mac = hmac(algorithm, secret);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] a = seed; out.size() < n; ) {
            a = mac.doFinal(a);
            mac.update(a);
            out.writeBytes(mac.doFinal(seed));
        }
        return Arrays.copyOf(out.toByteArray(), n);
    }

    static Mac hmac(String algorithm, byte[] key) {
        return jce(() -> {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac;
        });
    }

    static Cipher aes(int mode, byte[] keyBlock, int key, int iv) {
        return jce(() -> {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(keyBlock, key, 16, "AES"), new IvParameterSpec(keyBlock, iv, 16));
            return c;
        });
    }

    static CertificateFactory x509() throws CertificateException {
        return CertificateFactory.getInstance("X.509");
    }

    static int uint24(ByteBuffer b) {
        return (b.get() & 0xff) << 16 | (b.getShort() & 0xffff);
    }

    static byte[] take(ByteBuffer b, int n) {
        byte[] bytes = new byte[n];
        b.get(bytes);
        return bytes;
    }

    static byte[] random(int n) {
        byte[] bytes = new byte[n];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] ab = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }
}
