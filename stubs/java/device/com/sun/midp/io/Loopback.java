package device.com.sun.midp.io;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Module stand-in for a device that gives back what is written to it: the loopback plug of a
 * serial port and the echo adapter on the I2C and SPI buses. Each device (by name) opens once at
 * a time; a handle names an open device. A read with nothing to read waits a short while before
 * it answers 0, and answers -1 once the device is closed.
 */
public class Loopback {

    static final long WAIT_MS = 50;

    private static final Map<Integer, Loopback> open = new HashMap<>();
    private static int nextHandle = 1;

    protected final String name;
    /** The baud rate and the option bits (the clock mode on SPI) the device runs with. */
    public volatile int baud, options;
    private byte[] data = new byte[0];
    private boolean closed;

    public Loopback(String name, int baud, int options) {
        this.name = name;
        this.baud = baud;
        this.options = options;
    }

    /** Opens the device and answers its handle; a device already open is refused. */
    public static synchronized int open(Loopback device) throws IOException {
        if (named(device.name) != null) {
            throw new IOException(device.name + " already open");
        }
        open.put(nextHandle, device);
        return nextHandle++;
    }

    /** The open device of this name, or null. */
    public static synchronized Loopback named(String name) {
        return open.values().stream().filter(d -> d.name.equals(name)).findFirst().orElse(null);
    }

    public static synchronized Loopback get(int handle) throws IOException {
        Loopback device = open.get(handle);
        if (device == null) {
            throw new IOException("handle " + handle + " not open");
        }
        return device;
    }

    public static synchronized void close(int handle) throws IOException {
        get(handle).end();
        open.remove(handle);
    }

    /** Closes what a finalized connection left open; its handle is in the int field named. */
    public static void release(Object connection, String field) {
        try {
            Field f = connection.getClass().getDeclaredField(field);
            f.setAccessible(true);
            synchronized (Loopback.class) {
                Loopback device = open.remove(f.getInt(connection));
                if (device != null) {
                    device.end();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value asked for, the first allowed one for -1 (not set); another value is refused. */
    public static int choose(String what, int value, int... allowed) throws IOException {
        if (value == -1) {
            return allowed[0];
        }
        if (Arrays.stream(allowed).noneMatch(a -> a == value)) {
            throw new IOException(what + " " + value + " not supported");
        }
        return value;
    }

    public synchronized int write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException(name + " closed");
        }
        byte[] more = Arrays.copyOf(data, data.length + len);
        System.arraycopy(b, off, more, data.length, len);
        data = more;
        notifyAll();
        return len;
    }

    public synchronized int read(byte[] b, int off, int len) {
        if (data.length == 0 && !closed) {
            try {
                wait(WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (closed) {
            return -1;
        }
        int n = Math.min(len, data.length);
        System.arraycopy(data, 0, b, off, n);
        data = Arrays.copyOfRange(data, n, data.length);
        return n;
    }

    public synchronized int available() {
        return data.length;
    }

    private synchronized void end() {
        closed = true;
        notifyAll();
    }
}
