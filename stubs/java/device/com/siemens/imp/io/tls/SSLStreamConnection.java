package device.com.siemens.imp.io.tls;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Module stand-in for the TLS firmware's connection contexts: the state of each connection's TLS
 * 1.0 client (shared by the Handshake and Record stand-ins), keyed by the connection's ctx array,
 * and the cache of finished sessions per host and port.
 */
public class SSLStreamConnection {

    /** What a finished handshake leaves for resuming it: id, master secret, server's chain. */
    record Session(byte[] id, byte[] master, List<X509Certificate> chain) {
    }

    /** One connection's handshake and cipher state. */
    static class State {
        final ByteArrayOutputStream messages = new ByteArrayOutputStream();
        String peer;
        Session offered;
        boolean resumed;
        byte[] clientRandom, serverRandom, sessionId, premaster, master, keyBlock;
        byte[] clientFinished, serverFinished;
        List<X509Certificate> chain;
        Cipher encrypt, decrypt;
        Mac macOut, macIn;
        long seqOut, seqIn;
    }

    interface Jce<T> {
        T run() throws GeneralSecurityException;
    }

    private static final Map<byte[], State> states = Collections.synchronizedMap(new WeakHashMap<>());
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    static State newState(byte[] ctx) {
        State s = new State();
        states.put(ctx, s);
        return s;
    }

    static State state(byte[] ctx) {
        State s = states.get(ctx);
        if (s == null) {
            throw new IllegalStateException("TLS context without a handshake");
        }
        return s;
    }

    /** Runs JCE work that cannot fail with the algorithms of this client. */
    static <T> T jce(Jce<T> work) {
        try {
            return work.run();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TLS: " + e, e);
        }
    }

    /** The ctx array is only the key of the state kept here. */
    public static int getContextSize() {
        return 1;
    }

    public static void cleanupContext(Object self, byte[] ctx, Object mem) {
        states.remove(ctx);
    }

    public static void registerCleanup(Object self) {
    }

    public static void finalize(Object self) {
    }
}
