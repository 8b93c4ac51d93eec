package com.siemens.imp.io.tls;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.microedition.io.SecurityInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** TLS client connections to the JDK's TLS server on the loopback interface. */
public class SSLStreamConnectionTest {

    /** The JDK's server refuses to resume a session unless extended_master_secret (newer than TLS 1.0) is off. */
    static {
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DES, NULL, anon");
    }

    static final String SUITE = "TLS_RSA_WITH_AES_128_CBC_SHA";
    static final char[] PASSWORD = "secret".toCharArray();
    static final List<ServerSocket> servers = new ArrayList<>();
    static Path dir;
    static PrivateKey key;
    static Certificate ca, srv, old;
    static ServerSocket echoServer;

    interface Peer {
        void serve(Socket s) throws Exception;
    }

    /** Answers each length-prefixed message with its bytes in two records; ends at length 0. */
    static final Peer ECHO = s -> {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        for (int n; (n = in.readInt()) > 0; ) {
            byte[] b = in.readNBytes(n);
            out.write(b, 0, 100);
            out.write(b, 100, n - 100);
        }
    };

    /** A CA, the server's key with a certificate from it, and an expired one for the same key. */
    @BeforeClass
    public static void makeKeys() throws Exception {
        dir = Files.createTempDirectory("tls");
        keytool("-genkeypair -keyalg RSA -alias ca -keystore ca.p12 -dname CN=ca -ext bc:c",
                "-genkeypair -keyalg RSA -alias srv -keystore srv.p12 -dname CN=localhost,O=Test");
        keytool("-certreq -alias srv -keystore srv.p12 -file srv.csr");
        keytool("-gencert -alias ca -keystore ca.p12 -infile srv.csr -outfile srv.crt -ext san=dns:localhost",
                "-gencert -alias ca -keystore ca.p12 -infile srv.csr -outfile old.crt -startdate -2y -validity 1");
        ca = KeyStore.getInstance(dir.resolve("ca.p12").toFile(), PASSWORD).getCertificate("ca");
        key = (PrivateKey) KeyStore.getInstance(dir.resolve("srv.p12").toFile(), PASSWORD).getKey("srv", PASSWORD);
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        srv = x509.generateCertificate(Files.newInputStream(dir.resolve("srv.crt")));
        old = x509.generateCertificate(Files.newInputStream(dir.resolve("old.crt")));
        echoServer = tlsServer(SUITE, ECHO, srv, ca);
    }

    /** Runs the keytool COMMANDS side by side. */
    static void keytool(String... commands) throws Exception {
        List<Process> runs = new ArrayList<>();
        for (String command : commands) {
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
            cmd.addAll(List.of((command + " -storepass secret -noprompt -sigalg SHA1withRSA").split(" ")));
            runs.add(new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start());
        }
        for (Process p : runs) {
            assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        }
    }

    @After
    public void noTrustedCertificates() {
        System.clearProperty("module.cacerts");
    }

    @AfterClass
    public static void closeServers() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
        Files.delete(dir);
    }

    /** The JDK's TLS 1.0 server with only SUITE, the server's key and the certificate CHAIN. */
    static ServerSocket tlsServer(String suite, Peer peer, Certificate... chain) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("srv", key, PASSWORD, chain);
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5,
                InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] {"TLSv1"});
        server.setEnabledCipherSuites(new String[] {suite});
        return serve(server, peer);
    }

    /** Serves each connection of SERVER in its own thread, then closes it. */
    static ServerSocket serve(ServerSocket server, Peer peer) {
        servers.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> {
                        try (s) {
                            peer.serve(s);
                        } catch (Exception e) {
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    static ServerSocket plainServer(Peer peer) throws IOException {
        return serve(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), peer);
    }

    static SSLStreamConnection connect(ServerSocket server) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        return new SSLStreamConnection("localhost", server.getLocalPort(), s.getInputStream(), s.getOutputStream());
    }

    /** 10000 bytes there and back: the answer comes in a record of 100 and one of 9900 bytes. */
    static void echo(SSLStreamConnection c) throws IOException {
        byte[] data = new byte[10000];
        new Random(8).nextBytes(data);
        DataOutputStream out = c.openDataOutputStream();
        out.writeInt(data.length);
        out.write(data);
        byte[] back = new byte[data.length];
        DataInputStream in = c.openDataInputStream();
        in.readFully(back);
        assertArrayEquals(data, back);
        c.close();
        in.close();
        out.close();
    }

    /** The server's certificate on a connection while module.cacerts holds the certificates TRUSTED. */
    static X509Certificate certificate(ServerSocket server, Certificate... trusted) throws Exception {
        StringBuilder pem = new StringBuilder();
        for (Certificate cert : trusted) {
            pem.append("-----BEGIN CERTIFICATE-----\n")
                    .append(Base64.getMimeEncoder().encodeToString(cert.getEncoded()))
                    .append("\n-----END CERTIFICATE-----\n");
        }
        Path file = Files.writeString(dir.resolve("cacerts.pem"), pem);
        System.setProperty("module.cacerts", file.toString());
        SSLStreamConnection c = connect(server);
        SecurityInfo info = c.getSecurityInfo();
        c.close();
        assertEquals("TLS 3.1 " + SUITE, info.getProtocolName() + " " + info.getProtocolVersion() + " " + info.getCipherSuite());
        return (X509Certificate) info.getServerCertificate();
    }

    @Test
    public void echoesThroughTheStreams() throws Exception {
        echo(connect(echoServer));
    }

    @Test
    public void reportsTheServerCertificate() throws Exception {
        X509Certificate cert = certificate(echoServer, old, ca);
        java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) srv;
        assertEquals("CN=localhost,O=Test", cert.getSubject());
        assertEquals("CN=ca", cert.getIssuer());
        assertEquals(x509.getSerialNumber().toString(16), cert.getSerialNumber());
        assertEquals(x509.getNotBefore().getTime(), cert.getNotBefore());
        assertEquals(x509.getNotAfter().getTime(), cert.getNotAfter());
        assertEquals("SHA1withRSA", cert.getSigAlgName());
        assertEquals("3", cert.getVersion());
        assertEquals("localhost", cert.getSubjectAltName());
        assertEquals(0, cert.CertMan2certException());
        assertEquals(8, certificate(echoServer).CertMan2certException());
    }

    @Test
    public void nextConnectionResumesTheSession() throws Exception {
        BlockingQueue<SSLSession> sessions = new LinkedBlockingQueue<>();
        ServerSocket server = tlsServer(SUITE, s -> {
            sessions.add(((SSLSocket) s).getSession());
            ECHO.serve(s);
        }, srv, ca);
        connect(server).close();
        echo(connect(server));
        SSLSession first = sessions.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(first.getId(), sessions.poll(5, TimeUnit.SECONDS).getId());
        first.invalidate();
        echo(connect(server));
        assertFalse(Arrays.equals(first.getId(), sessions.poll(5, TimeUnit.SECONDS).getId()));
    }

    @Test
    public void chainVerificationCodes() throws Exception {
        assertEquals(X509Certificate.CM_ERR_UNRECOGNIZED_ISSUER, certificate(tlsServer(SUITE, ECHO, srv)).chainVerif);
        assertEquals(X509Certificate.CM_ERR_EXPIRED, certificate(tlsServer(SUITE, ECHO, old, ca), ca).chainVerif);
    }

    @Test
    public void failedHandshakesSendAFatalAlert() throws Exception {
        String alert = "\u0015\u0003\u0001\u0000\u0002\u0002";
        assertTrue(rejected("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes()).contains(alert));
        ByteBuffer otherSuite = ByteBuffer.allocate(47).put(new byte[] {22, 3, 1, 0, 42, 2, 0, 0, 38, 3, 1});
        assertTrue(rejected(otherSuite.position(44).put(new byte[] {0, 0x35}).array()).contains(alert));
        assertTrue(rejected(new byte[] {23, 3, 1, 0, 0}).contains(alert));
        assertThrows(IOException.class, () -> connect(plainServer(s -> { })));
        assertThrows(IOException.class, () -> connect(tlsServer("TLS_RSA_WITH_AES_256_CBC_SHA", ECHO, srv, ca)));
    }

    /** What the client sends after its ClientHello to a server that answers REPLY to it. */
    static String rejected(byte[] reply) throws Exception {
        BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        ServerSocket server = plainServer(s -> {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = in.readNBytes(5);
            in.readNBytes((header[3] & 0xff) << 8 | header[4] & 0xff);
            s.getOutputStream().write(reply);
            sent.add(in.readAllBytes());
        });
        assertThrows(IOException.class, () -> connect(server));
        return new String(sent.poll(5, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void streamsOpenOnceAndEndWithTheConnection() throws Exception {
        SSLStreamConnection c = connect(echoServer);
        InputStream in = c.openInputStream();
        OutputStream out = c.openOutputStream();
        assertThrows(IOException.class, c::openInputStream);
        assertThrows(IOException.class, c::openOutputStream);
        new DataOutputStream(out).writeInt(0);
        assertEquals(-1, in.read());
        assertThrows(IOException.class, () -> out.write(1));
        c.close();
        assertThrows(IOException.class, c::getSecurityInfo);
        in.close();
        out.close();
        assertThrows(IOException.class, () -> in.read());
        assertThrows(IOException.class, () -> out.write(1));
    }
}
