package device.com.siemens.icm.io;

import java.io.IOException;

/** Module stand-in for com.siemens.icm.io.OutPort: a port that drives its pins (see {@link Gpio}). */
public class OutPort {

    public static int openOutPort(int[] pins, int[] init, int pinCount) throws IOException {
        return Gpio.open(pins, init, pinCount);
    }

    public static void closeOutPort(int port) throws IOException {
        Gpio.close(port);
    }

    public static void setOutPortValue(int port, int value) throws IOException {
        Gpio.set(port, value);
    }

    public static int getOutPortValue(int port) throws IOException {
        return Gpio.value(port);
    }

    /** Nothing to free on this host. */
    public static void finalize(Object self) {
    }
}
