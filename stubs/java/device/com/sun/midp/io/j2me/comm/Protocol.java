package device.com.sun.midp.io.j2me.comm;

import device.com.sun.midp.io.Loopback;
import java.io.IOException;
import java.util.Arrays;

/**
 * Module stand-in for the serial ports of com.sun.midp.io.j2me.comm.Protocol: the ports named in
 * microedition.commports, each open once at a time, each with a loopback plug: bytes written are
 * read back, and the DSR output drives the DTR input. RING and DCD keep what is set.
 */
public class Protocol {

    /** The event type of a DTR change. */
    static final int DTR = 0;

    /** An open port: its loopback and its control lines. */
    public static class Port extends Loopback {
        public volatile boolean ring, dcd;
        private boolean dsr, dtrChanged, woken, waiting;

        Port(String name, int baud, int options) {
            super(name, baud, options);
        }

        synchronized void setDsr(boolean level) {
            dtrChanged |= dsr != level;
            dsr = level;
            notifyAll();
        }

        synchronized boolean dtr() {
            return dsr;
        }

        /** Waits for a DTR change or a wake-up that came since the last wait. */
        synchronized void await() {
            if (waiting) {
                throw new IllegalMonitorStateException("a thread already waits for DTR on " + name);
            }
            waiting = true;
            try {
                while (!dtrChanged && !woken) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                waiting = false;
                dtrChanged = false;
                woken = false;
            }
        }

        synchronized void wake() {
            woken = true;
            notifyAll();
        }
    }

    public static int native_openByNumber(int port, int baudrate, int options) throws IOException {
        return native_openByName("COM" + port, baudrate, options);
    }

    public static int native_openByName(String name, int baudrate, int options) throws IOException {
        String ports = System.getProperty("microedition.commports", "");
        if (!Arrays.asList(ports.split("\\s*,\\s*")).contains(name)) {
            throw new IOException("no serial port " + name);
        }
        return Loopback.open(new Port(name, baudrate, options));
    }

    public static void native_configurePort(int handle, int baudrate, int options) throws IOException {
        Port port = port(handle);
        port.baud = baudrate;
        port.options = options;
    }

    public static void native_close(int handle) throws IOException {
        Loopback.close(handle);
    }

    /** The host JVM finalizes every connection by itself: nothing to register. */
    public static void registerCleanup(Object self) {
    }

    public static int native_readBytes(int portHandle, byte[] buffer, int offset, int length) throws IOException {
        return port(portHandle).read(buffer, offset, length);
    }

    public static int native_writeBytes(int portHandle, byte[] buffer, int offset, int length) throws IOException {
        return port(portHandle).write(buffer, offset, length);
    }

    public static int native_available(Object self, int portHandle) throws IOException {
        return port(portHandle).available();
    }

    /** Frees the port of a connection dropped without close. */
    public static void finalize(Object self) {
        Loopback.release(self, "handle");
    }

    public static boolean native_getDtrHW(int portHandle) throws IOException {
        return port(portHandle).dtr();
    }

    public static void native_setRingHW(int portHandle, boolean state) throws IOException {
        port(portHandle).ring = state;
    }

    public static void native_setDcdHW(int portHandle, boolean state) throws IOException {
        port(portHandle).dcd = state;
    }

    public static void native_setDsrHW(int portHandle, boolean state) throws IOException {
        port(portHandle).setDsr(state);
    }

    public static void native_waitCom(int portHandle, int eventType) {
        event(portHandle, eventType).await();
    }

    /** Wakes the thread in native_waitCom, or the next one to wait when none waits yet. */
    public static void native_notifyCom(int portHandle, int eventType) {
        event(portHandle, eventType).wake();
    }

    private static Port port(int handle) throws IOException {
        return (Port) Loopback.get(handle);
    }

    private static Port event(int handle, int eventType) {
        if (eventType != DTR) {
            throw new IllegalArgumentException("event type " + eventType);
        }
        try {
            return port(handle);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
