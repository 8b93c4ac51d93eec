package device.com.siemens.icm.io;

import java.io.IOException;

/**
 * Module stand-in for com.siemens.icm.io.InPort: a port that reads the levels driven onto its pins
 * from outside (see {@link Gpio}).
 */
public class InPort {

    public static int openInPort(int[] pins, int len) throws IOException {
        return Gpio.open(pins, null, len);
    }

    public static void closeInPort(int port) throws IOException {
        Gpio.close(port);
    }

    public static int getInPortValue(int port) throws IOException {
        return Gpio.value(port);
    }

    public static int waitListener(int port, int curPortValue) throws IOException {
        return Gpio.await(port, curPortValue);
    }

    public static void notifyListener(int port) throws IOException {
        Gpio.wake(port);
    }

    /** Nothing to free on this host. */
    public static void finalize(Object self) {
    }
}
