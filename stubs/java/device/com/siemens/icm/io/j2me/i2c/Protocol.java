package device.com.siemens.icm.io.j2me.i2c;

import device.com.sun.midp.io.Loopback;
import java.io.IOException;

/**
 * Module stand-in for the I2C bus of com.siemens.icm.io.j2me.i2c.Protocol: one bus, open once at
 * a time, at 100 (the default) or 400 kbit/s, with an echo adapter on it: what is written can be
 * read back. The echo adapter answers at once, so the delays after write and read pass unused.
 */
public class Protocol {

    public static int openI2cBus(int baudrate, int writeDelay, int readDelay) throws IOException {
        return Loopback.open(new Loopback("I2C", Loopback.choose("baudrate", baudrate, 100, 400), 0));
    }

    public static void closeI2cBus(int device) throws IOException {
        Loopback.close(device);
    }

    public static int writeI2cBytes(int device, byte[] data, int off, int len) throws IOException {
        return Loopback.get(device).write(data, off, len);
    }

    public static int readI2cBytes(int device, byte[] data, int off, int len) throws IOException {
        return Loopback.get(device).read(data, off, len);
    }

    public static int availableI2cBytes(int device) throws IOException {
        return Loopback.get(device).available();
    }

    /** The echo adapter takes each write at once: nothing is left to send. */
    public static void flushI2cBytes(int device) throws IOException {
        Loopback.get(device);
    }

    public static int getI2cBaudrate(int device) throws IOException {
        return Loopback.get(device).baud;
    }

    /** Frees the bus of a connection dropped without close. */
    public static void finalize(Object self) {
        Loopback.release(self, "deviceHandle");
    }
}
