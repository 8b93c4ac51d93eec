package device.com.siemens.icm.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Module stand-in for the module's pins GPIO1..GPIO10 (index 0..9), shared by OutPort and InPort.
 * Each pin belongs to one port at a time. An output port drives its pins; the outside world
 * (console gpio) drives the others. Bit i of a port's value is the level of its i-th pin.
 */
public class Gpio {

    static final int PINS = 10;
    private static final int[] level = new int[PINS];
    private static final boolean[] output = new boolean[PINS];
    private static final boolean[] used = new boolean[PINS];
    private static final Map<Integer, int[]> ports = new HashMap<>();
    private static final Set<Integer> woken = new HashSet<>();
    private static int nextPort = 1;

    /** Console gpio N 0|1: the level driven onto GPIO N (1..10) from outside. */
    public static synchronized void drive(int n, int value) {
        if (n < 1 || n > PINS || (value != 0 && value != 1)) {
            throw new IllegalArgumentException("pins 1..10, levels 0 and 1");
        }
        if (output[n - 1]) {
            throw new IllegalStateException("GPIO" + n + " is driven by an output port");
        }
        level[n - 1] = value;
        Gpio.class.notifyAll();
    }

    /** Opens a port on the first count pins; init gives the levels of an output port, null for input. */
    static synchronized int open(int[] pins, int[] init, int count) throws IOException {
        Set<Integer> asked = new HashSet<>();
        for (int i = 0; i < count; i++) {
            if (pins[i] < 0 || pins[i] >= PINS) {
                throw new IOException("no pin with index " + pins[i]);
            }
            if (used[pins[i]] || !asked.add(pins[i])) {
                throw new IOException("GPIO" + (pins[i] + 1) + " in use");
            }
        }
        int port = nextPort++;
        ports.put(port, Arrays.copyOf(pins, count));
        for (int i = 0; i < count; i++) {
            used[pins[i]] = true;
            output[pins[i]] = init != null;
            if (init != null) {
                level[pins[i]] = init[i] != 0 ? 1 : 0;
            }
        }
        return port;
    }

    private static int[] pins(int port) throws IOException {
        int[] pins = ports.get(port);
        if (pins == null) {
            throw new IOException("port " + port + " not open");
        }
        return pins;
    }

    static synchronized void close(int port) throws IOException {
        for (int pin : pins(port)) {
            used[pin] = false;
            if (output[pin]) {
                output[pin] = false;
                level[pin] = 0;
            }
        }
        ports.remove(port);
        woken.remove(port);
        Gpio.class.notifyAll();
    }

    static synchronized int value(int port) throws IOException {
        int[] pins = pins(port);
        int value = 0;
        for (int i = 0; i < pins.length; i++) {
            value |= level[pins[i]] << i;
        }
        return value;
    }

    static synchronized void set(int port, int value) throws IOException {
        int[] pins = pins(port);
        if (!output[pins[0]]) {
            throw new IOException("port " + port + " is not an output port");
        }
        for (int i = 0; i < pins.length; i++) {
            level[pins[i]] = (value >> i) & 1;
        }
    }

    /** Blocks until the port's value differs from value or wake is called; returns the value. */
    static synchronized int await(int port, int value) throws IOException {
        try {
            while (value(port) == value && !woken.remove(port)) {
                Gpio.class.wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("waiting on port " + port);
        }
        return value(port);
    }

    static synchronized void wake(int port) throws IOException {
        pins(port);
        woken.add(port);
        Gpio.class.notifyAll();
    }
}
