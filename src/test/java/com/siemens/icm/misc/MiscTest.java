/*
 * Tests small module utilities. Debug writes its text to System.err after a window number, and the
 * Math class gives arc tangents. Runtime2 reports positive memory figures. The Watchdog accepts
 * kicks only while it is started with a nonzero time.
 */
package com.siemens.icm.misc;

import static org.junit.Assert.*;

import com.siemens.debug.Debug;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The module's debug output, math, memory figures and watchdog. */
public class MiscTest {

    @Test
    public void debugWritesAfterTheWindowNumber() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in finally, so later output goes to the
        // real stream again.
        System.setErr(new PrintStream(out, true));
        try {
            Debug.Sec("J: secure\n\r");
            Debug.out(9, "nine");
        } finally {
            System.setErr(err);
        }
        // Sec output appears under window 6 and out under the window it is given; \r\n is turned
        // into \n so the comparison does not depend on the line separator.
        assertEquals("6: J: secure\n9: nine\n", out.toString().replace("\r\n", "\n"));
    }

    @Test
    public void mathAndMemoryFigures() {
        assertEquals(Math.PI / 4, com.siemens.mp.java.lang.Math.atan(1.0), 1e-12);
        assertEquals(-Math.PI / 2, com.siemens.mp.java.lang.Math.atan2(-1.0, 0.0), 1e-12);
        assertTrue(Runtime2.usedMemory() > 0);
        assertTrue(Runtime2.usedMemoryCompiler() > 0);
        assertTrue(Runtime2.totalMemoryCompiler() >= Runtime2.usedMemoryCompiler());
    }

    @Test
    public void watchdogIsKickedOnlyWhileStarted() {
        try {
            // A negative time is refused.
            Watchdog.start(-1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Watchdog.start(30);
        Watchdog.kick();
        // Starting with 0 stops the watchdog, and a kick after that is an illegal state.
        Watchdog.start(0);
        try {
            Watchdog.kick();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
