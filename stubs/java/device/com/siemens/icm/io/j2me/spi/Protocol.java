package device.com.siemens.icm.io.j2me.spi;

import device.com.sun.midp.io.Loopback;
import java.io.IOException;

/**
 * Module stand-in for the SPI bus of com.siemens.icm.io.j2me.spi.Protocol: one bus, open once at
 * a time, at 100 (the default), 250, 500 or 1000 kbit/s in clock mode 0 (the default) to 3, with
 * an echo adapter on it: what is written can be read back.
 */
public class Protocol {

    public static int openSpiDevice(int baudrate, int clockMode) throws IOException {
        return Loopback.open(new Loopback("SPI", Loopback.choose("baudrate", baudrate, 100, 250, 500, 1000),
                Loopback.choose("clock mode", clockMode, 0, 1, 2, 3)));
    }

    public static void closeSpiDevice(int device) throws IOException {
        Loopback.close(device);
    }

    public static int writeSpiBytes(int device, byte[] data, int off, int len) throws IOException {
        return Loopback.get(device).write(data, off, len);
    }

    public static int readSpiBytes(int device, byte[] data, int off, int len) throws IOException {
        return Loopback.get(device).read(data, off, len);
    }

    public static int availableSpiBytes(int device) throws IOException {
        return Loopback.get(device).available();
    }

    /** The echo adapter takes each write at once: nothing is left to send. */
    public static void flushSpiBytes(int device) throws IOException {
        Loopback.get(device);
    }

    public static int getSpiBaudrate(int device) throws IOException {
        return Loopback.get(device).baud;
    }

    public static int getSpiClockMode(int device) throws IOException {
        return Loopback.get(device).options;
    }

    /** Frees the bus of a connection dropped without close. */
    public static void finalize(Object self) {
        Loopback.release(self, "deviceHandle");
    }
}
