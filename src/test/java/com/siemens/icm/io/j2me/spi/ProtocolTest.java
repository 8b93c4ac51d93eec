/*
 * Tests spi: connections opened through Connector on bus 0. Written bytes are echoed to the input
 * stream, and baudrate and clockMode come from the URL. Bad URLs, a second open of the bus, and
 * new streams after close are refused.
 */
package com.siemens.icm.io.j2me.spi;

import static org.junit.Assert.*;

import com.siemens.icm.io.SpiConnection;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import org.junit.Test;

public class ProtocolTest {

    static SpiConnection open(String url) throws IOException {
        return (SpiConnection) Connector.open(url);
    }

    @Test
    public void spiBusEchoesWhatIsWritten() throws Exception {
        SpiConnection c = open("spi:0;baudrate=250;clockMode=3");
        OutputStream out = c.openOutputStream();
        DataInputStream in = c.openDataInputStream();
        out.write(new byte[] {9, 8, 7});
        // All three bytes are available right after the write, with no flush.
        assertEquals(3, in.available());
        // readUnsignedShort gives 0x0908 and read gives 0x07; shifted and joined, they make
        // 0x090807.
        assertEquals(0x090807, in.readUnsignedShort() << 8 | in.read());
        assertEquals(250, c.getBaudRate());
        assertEquals(3, c.getClockMode());
        in.close();
        out.close();
        c.close();
    }

    @Test
    public void spiRefusalsAndDefaults() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> open("spi:1"));
        assertThrows(IOException.class, () -> open("spi:0;baudrate=123"));
        // Clock modes stop at 3, so 4 is an I/O error.
        assertThrows(IOException.class, () -> open("spi:0;clockMode=4"));
        // Parameter keys are case sensitive, so clockmode is an unknown key and an argument error.
        assertThrows(IllegalArgumentException.class, () -> open("spi:0;clockmode=1"));
        // The defaults are 100 for the baud rate and 0 for the clock mode.
        SpiConnection c = open("spi:0");
        try {
            assertThrows(IOException.class, () -> open("spi:0;clockMode=1"));
            assertEquals(100, c.getBaudRate());
            assertEquals(0, c.getClockMode());
        } finally {
            c.close();
        }
        assertThrows(IOException.class, c::openOutputStream);
    }
}
