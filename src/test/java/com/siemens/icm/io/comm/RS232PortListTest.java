/*
 * Tests the serial port list, which offers only the ports named in the comma-separated
 * microedition.commports property, and the single-owner rule of CommPort. The property is saved
 * and put back around the test so later tests see their starting value.
 */
package com.siemens.icm.io.comm;

import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.Test;

public class RS232PortListTest {

    @Test
    public void portsComeFromTheCommportsProperty() throws Exception {
        String old = System.getProperty("microedition.commports");
        System.setProperty("microedition.commports", "COM0,COM3");
        try {
            // COM3 gives address 3; 460800 is the 14th supported baud rate, and odd parity is
            // among the option bits.
            RS232Port port = RS232PortList.getRS232Port(3);
            assertEquals(3, port.getPortAddress());
            assertEquals(460800, port.getBaudratesSupported()[13]);
            assertTrue((port.getOptionsSupported() & RS232Port.PARITY_ODD) != 0);
            assertEquals(0, RS232PortList.getRS232Port(0).getPortAddress());
            try {
                // COM1 is not named in the property, so it is refused.
                RS232PortList.getRS232Port(1);
                fail();
            } catch (IOException expected) {
            }
            // With the property gone no port exists, not even COM0.
            System.clearProperty("microedition.commports");
            try {
                RS232PortList.getRS232Port(0);
                fail();
            } catch (IOException expected) {
            }
        } finally {
            if (old != null) {
                System.setProperty("microedition.commports", old);
            }
        }
    }

    @Test
    public void onlyOneOwnerAtATime() {
        CommPort port = new CommPort(new int[] {9600});
        int owner;
        // A result of 0 means no ownership was granted, so the loop releases and tries again until
        // it gets a nonzero owner id.
        while ((owner = port.attemptToAcquireOwnership()) == 0) {
            port.releasePort(0);
        }
        // While the port is owned, another attempt gets 0, and a release with any id but the
        // owner's is refused.
        assertEquals(0, port.attemptToAcquireOwnership());
        try {
            port.releasePort(owner + 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        port.releasePort(owner);
        assertFalse(port.owned);
    }
}
