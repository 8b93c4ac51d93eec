/*
 * Checks two behaviours of the connection layer: a URL whose scheme has no protocol class fails
 * with ConnectionNotFoundException, and the push registry refuses each registration and reports
 * nothing registered.
 */
package javax.microedition.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectorTest {

    @Test(expected = ConnectionNotFoundException.class)
    public void schemeWithoutProtocolClassIsNotFound() throws Exception {
        Connector.open("nosuchscheme://host:1");
    }

    @Test
    public void pushRegistryRegistersNothing() throws Exception {
        try {
            PushRegistry.registerConnection("socket://:5000", "example.HelloMidlet", "*");
            fail();
        } catch (ClassNotFoundException expected) {
        }
        try {
            PushRegistry.registerAlarm("example.HelloMidlet", 1000L);
            fail();
        } catch (ClassNotFoundException expected) {
        }
        // After both refused registrations, the queries find no entry: nothing to unregister, an
        // empty list, and null MIDlet and filter.
        assertFalse(PushRegistry.unregisterConnection("socket://:5000"));
        assertEquals(0, PushRegistry.listConnections(true).length);
        assertNull(PushRegistry.getMIDlet("socket://:5000"));
        assertNull(PushRegistry.getFilter("socket://:5000"));
    }
}
