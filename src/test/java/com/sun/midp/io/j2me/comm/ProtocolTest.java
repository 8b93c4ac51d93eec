/*
 * Tests comm: serial connections opened through Connector against a loopback device. Written bytes
 * come back on the input stream, URL options map to RS232Port option bits, and the signal lines
 * reach both the device and a listener. Only one connection may hold a port, and Loopback.named
 * returns null once the port is closed. Streams opened before close keep working until they are
 * closed themselves, and closing an input stream ends a read that is waiting.
 */
package com.sun.midp.io.j2me.comm;

import static com.siemens.icm.io.comm.RS232Port.*;
import static org.junit.Assert.*;

import device.com.sun.midp.io.Loopback;
import device.com.sun.midp.io.j2me.comm.Protocol.Port;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.microedition.io.Connector;
import org.junit.Test;

public class ProtocolTest {

    static Protocol open(String url) throws IOException {
        return (Protocol) Connector.open(url);
    }

    @Test
    public void serialPortLoopsBack() throws Exception {
        Protocol c = open("comm:COM0;baudrate=115200;bitsperchar=8;parity=none;stopbits=1;blocking=on");
        InputStream in = c.openInputStream();
        OutputStream out = c.openOutputStream();
        try {
            out.write(new byte[] {1, 2, 3});
            // The loopback makes all three written bytes available at once, and a read into an
            // 8-byte buffer gets just those 3.
            assertEquals(3, in.available());
            byte[] b = new byte[8];
            assertEquals(3, in.read(b));
            assertEquals(3, b[2]);
            out.write(new byte[] {4, 5, 6, 7});
            new DataInputStream(in).readFully(b, 0, 4);
            assertEquals(7, b[3]);

            assertEquals(115200, c.getBaudRate());
            // setBaudRate returns the previous rate; 1234 is not a supported rate, so it is not
            // applied and 9600 stays.
            assertEquals(115200, c.setBaudRate(9600));
            assertEquals(9600, c.setBaudRate(1234));
            assertEquals(9600, c.getBaudRate());
            // Options not named in the URL default to CTS and RTS flow control on.
            assertEquals(PARITY_NO | DATABITS_8 | STOPBITS_1 | BLOCKING_ON | AUTO_CTS_ON | AUTO_RTS_ON,
                    c.getOptions());

            BlockingQueue<Boolean> dtr = new LinkedBlockingQueue<>();
            c.addListener(dtr::add);
            // On the loopback, setting DSR is seen as DTR: the listener receives true and getDTR
            // returns true.
            c.setDSR(true);
            assertEquals(Boolean.TRUE, dtr.poll(5, TimeUnit.SECONDS));
            assertTrue(c.getDTR());
            c.setRING(true);
            c.setDCD(true);
            // The device side of COM0 has recorded RING, DCD and the baud rate set above.
            Port plug = (Port) Loopback.named("COM0");
            assertTrue(plug.ring && plug.dcd);
            assertEquals(9600, plug.baud);
        } finally {
            c.close();
            in.close();
            out.close();
        }
        // After close, COM0 can be opened again.
        open("comm:COM0").close();
    }

    @Test
    public void badOpensAndUseAfterCloseAreRefused() throws Exception {
        Protocol c = open("comm:COM0");
        try {
            // COM0 is already held, so a second open fails even with valid parameters.
            assertThrows(IOException.class, () -> open("comm:COM0;baudrate=9600"));
        } finally {
            c.close();
        }
        // An unknown key and a malformed URL are argument errors, while an unsupported parity
        // value or an unknown port such as COM7 is an I/O error.
        assertThrows(IllegalArgumentException.class, () -> open("comm:COM0;speed=9600"));
        assertThrows(IOException.class, () -> open("comm:COM0;parity=mark"));
        assertThrows(IllegalArgumentException.class, () -> open("comm:0baudrate=9600"));
        assertThrows(IOException.class, () -> open("comm:COM7;baudrate=9600"));
        assertThrows(IOException.class, () -> open("comm:COM7"));
        // A closed connection refuses new streams.
        assertThrows(IOException.class, c::openInputStream);

        c = open("comm:COM0");
        InputStream in = c.openInputStream();
        c.close();
        in.close();
        assertThrows(IOException.class, in::read);
        // After close the device no longer lists COM0.
        assertNull(Loopback.named("COM0"));
    }

    @Test
    public void streamsOutliveTheConnectionAndCloseEndsAPendingRead() throws Exception {
        // A bare number names the port, so 1 opens COM1; options that are not given keep their
        // defaults of one stop bit and RTS on.
        Protocol c = open("comm:1;parity=even;bitsperchar=7;autocts=off;blocking=off");
        assertEquals(PARITY_EVEN | DATABITS_7 | STOPBITS_1 | BLOCKING_OFF | AUTO_CTS_OFF | AUTO_RTS_ON,
                c.getOptions());
        assertEquals(c.getOptions(), Loopback.named("COM1").options);
        InputStream in = c.openInputStream();
        // With blocking=off, a read with nothing waiting returns 0 at once.
        assertEquals(0, in.read(new byte[4]));
        assertThrows(IOException.class, c::openInputStream);
        OutputStream out = c.openOutputStream();
        c.close();
        // The output stream still works after the connection is closed, and the byte loops back to
        // the input stream.
        out.write(42);
        assertEquals(42, in.read());
        out.close();

        FutureTask<Integer> reader = new FutureTask<>(in::read);
        new Thread(reader).start();
        // After 100 ms the reader is still waiting; closing the stream from this thread ends its
        // read with an InterruptedIOException.
        Thread.sleep(100);
        assertFalse(reader.isDone());
        in.close();
        try {
            reader.get(5, TimeUnit.SECONDS);
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof InterruptedIOException);
        }
        // COM1 can be opened again afterwards.
        open("comm:COM1").close();
    }

    @Test
    public void readsBlockByDefaultAndABareNameOpensItsOwnPort() throws Exception {
        Protocol c = open("comm:COM0");
        InputStream in = c.openInputStream();
        OutputStream out = c.openOutputStream();
        try {
            // A second thread writes after 200 ms; with blocking by default, the read waits for
            // that byte and returns 1.
            new Thread(() -> { try { Thread.sleep(200); out.write(5); } catch (Exception e) { } }).start();
            assertEquals(1, in.read(new byte[4]));
        } finally {
            c.close();
            in.close();
            out.close();
        }
        String ports = System.getProperty("microedition.commports");
        // With the property naming only COM1, COM1 still opens; the old value is put back in
        // finally.
        System.setProperty("microedition.commports", "COM1");
        try {
            open("comm:COM1").close();
        } finally {
            System.setProperty("microedition.commports", ports);
        }
    }

    @Test
    public void aListenerClosesItsConnection() throws Exception {
        Protocol c = open("comm:COM0");
        BlockingQueue<Boolean> closed = new LinkedBlockingQueue<>();
        // The listener closes the connection from inside its own callback; the close completes and
        // removes the port from the device.
        c.addListener(s -> { try { c.close(); closed.add(s); } catch (IOException e) { } });
        c.setDSR(true);
        assertEquals(Boolean.TRUE, closed.poll(5, TimeUnit.SECONDS));
        assertNull(Loopback.named("COM0"));
    }
}
