/*
 * Tests the GPIO port classes against the Gpio pin model. An OutPort packs the levels of its pins
 * into one integer value, and an InPort tells its listeners the new value on each level change.
 * Both constructors refuse pins that are unknown, already held by another port, or not matched
 * one-to-one with initial values. The tests release the ports they open so the pins are free
 * again.
 */
package com.siemens.icm.io;

import static org.junit.Assert.*;

import device.com.siemens.icm.io.Gpio;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;

/** Output and input ports on the pins GPIO1..GPIO10. */
public class GpioTest {

    /**
     * Builds a raw Vector from the items in order; this is the collection type the port
     * constructors take.
     */
    private static Vector vector(Object... items) {
        return new Vector(Arrays.asList(items));
    }

    @Test
    public void outPortDrivesItsPins() throws IOException {
        Vector pins = vector("GPIO1", "GPIO2", "GPIO3");
        // Levels 1, 0, 1 read as binary 101, which is 5.
        OutPort port = new OutPort(pins, vector(1, 0, 1));
        assertEquals(5, port.getValue());
        port.setValue(2);
        assertEquals(2, port.getValue());
        assertEquals(pins, port.getPins());
        port.release();
        // Releasing the first port freed GPIO3, so a new port can claim it with a fresh level.
        OutPort again = new OutPort(vector("GPIO3"), vector(0));
        assertEquals(0, again.getValue());
        again.release();
    }

    /**
     * The timeout bounds the blocking take calls in case a listener is never called.
     */
    @Test(timeout = 5000)
    public void inPortTellsItsListenersEachChange() throws Exception {
        // Both input pins start low, so the first change seen is GPIO5 going high.
        Gpio.drive(4, 0);
        Gpio.drive(5, 0);
        InPort port = new InPort(vector("GPIO4", "GPIO5"));
        BlockingQueue<Integer> removed = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> kept = new LinkedBlockingQueue<>();
        InPortListener listener = removed::add;
        port.addListener(listener);
        port.addListener(kept::add);
        // GPIO4 low and GPIO5 high give value 2, so the first pin in the vector is bit 0; each
        // listener gets that value.
        Gpio.drive(5, 1);
        assertEquals(2, (int) removed.take());
        assertEquals(2, (int) kept.take());
        assertEquals(2, port.getValue());
        port.removeListener(listener);
        // With both pins high the value is 1 + 2 = 3, and only the remaining listener hears it.
        Gpio.drive(4, 1);
        assertEquals(3, (int) kept.take());
        assertTrue(removed.isEmpty());
        port.release();
    }

    @Test
    public void portsRefuseUnknownBusyOrUnmatchedPins() throws IOException {
        OutPort busy = new OutPort(vector("GPIO6"), vector(1));
        // GPIO6 is held by busy, so any port that names it fails, even next to a free pin.
        assertThrows(IOException.class, () -> new OutPort(vector("GPIO7", "GPIO6"), vector(0, 0)));
        assertThrows(IOException.class, () -> new InPort(vector("GPIO6")));
        // Only GPIO1 to GPIO10 exist, and pin names are case sensitive.
        assertThrows(IOException.class, () -> new OutPort(vector("GPIO11"), vector(0)));
        assertThrows(IOException.class, () -> new InPort(vector("gpio7")));
        // Two pins with only one initial value are refused.
        assertThrows(IOException.class, () -> new OutPort(vector("GPIO7", "GPIO8"), vector(0)));
        busy.release();
        assertThrows(IOException.class, busy::getValue);
        // The refused attempts left GPIO7 free and releasing busy freed GPIO6, so one port can
        // take both.
        new OutPort(vector("GPIO6", "GPIO7"), vector(0, 0)).release();
    }
}
