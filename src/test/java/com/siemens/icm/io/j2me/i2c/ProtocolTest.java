/*
 * Tests i2c: connections opened through Connector. On bus 0 the bytes written come back on the
 * input stream, and URL parameters set the baud rate and the read and write delays. Bad URLs and a
 * second open of the bus are refused. After close the settings can still be read, but new streams
 * are refused.
 */
package com.siemens.icm.io.j2me.i2c;

import static org.junit.Assert.*;

import com.siemens.icm.io.I2cBusConnection;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import org.junit.Test;

public class ProtocolTest {

    static I2cBusConnection open(String url) throws IOException {
        return (I2cBusConnection) Connector.open(url);
    }

    @Test
    public void i2cBusEchoesWhatIsWritten() throws Exception {
        // The delays are read as hexadecimal: writeDelay=10 reports 0x10, which is 16, and
        // readDelay=20 reports 0x20.
        I2cBusConnection c = open("i2c:0;baudrate=400;writeDelay=10;readDelay=20");
        OutputStream out = c.openOutputStream();
        DataInputStream in = c.openDataInputStream();
        out.write(new byte[] {0x50, 0x01, 0x02});
        out.flush();
        byte[] b = new byte[3];
        in.readFully(b);
        assertArrayEquals(new byte[] {0x50, 0x01, 0x02}, b);
        assertEquals(400, c.getBaudRate());
        assertEquals(0x10, c.getDelayAfterWrite());
        assertEquals(0x20, c.getDelayAfterRead());
        in.close();
        out.close();
        c.close();
    }

    @Test
    public void i2cRefusalsAndDefaults() throws Exception {
        // Bus 1, a non-numeric baud rate and an unknown key are argument errors, while a number
        // that is not a supported rate is an I/O error.
        assertThrows(IllegalArgumentException.class, () -> open("i2c:1"));
        assertThrows(IOException.class, () -> open("i2c:0;baudrate=123"));
        assertThrows(IllegalArgumentException.class, () -> open("i2c:0;baudrate=fast"));
        assertThrows(IllegalArgumentException.class, () -> open("i2c:0;speed=400"));
        // Without parameters the baud rate defaults to 100, and a delay that was not set reads as
        // -1.
        I2cBusConnection c = open("i2c:0");
        try {
            // Bus 0 is already open, so a second open fails even with valid parameters.
            assertThrows(IOException.class, () -> open("i2c:0;baudrate=400"));
            assertEquals(100, c.getBaudRate());
            assertEquals(-1, c.getDelayAfterWrite());
        } finally {
            c.close();
        }
        assertEquals(100, c.getBaudRate());
        assertThrows(IOException.class, c::openInputStream);
    }
}
