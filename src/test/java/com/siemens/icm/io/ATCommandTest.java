/*
 * Drives the AT command channel through JUnit. It uses the device-side helpers urc and line to
 * inject unsolicited results and to switch the RING, DCD and DSR lines. Recorder turns each
 * listener call into a string on a blocking queue, and next waits up to five seconds, so a missing
 * event fails as null instead of hanging. An ATCommand that is not released keeps the channel
 * taken and makes later constructions fail, so every test releases its instance in finally.
 */
package com.siemens.icm.io;

import static device.com.siemens.icm.io.ATCommand.DCD;
import static device.com.siemens.icm.io.ATCommand.DSR;
import static device.com.siemens.icm.io.ATCommand.RING;
import static device.com.siemens.icm.io.ATCommand.line;
import static device.com.siemens.icm.io.ATCommand.urc;
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** The AT command channel: commands, call-backs, the module clock, data calls, lines and URCs. */
public class ATCommandTest {

    /**
     * Result codes arrive framed by CR LF on both sides.
     */
    private static final String OK = "\r\nOK\r\n";
    private static final String ERROR = "\r\nERROR\r\n";

    /** Records what the channel hands to its listeners, one line each. */
    static class Recorder implements ATCommandListener, ATCommandResponseListener {
        /**
         * Unbounded, so listener threads never block on add; the test takes entries in arrival
         * order.
         */
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

        /**
         * trim drops the CR LF around the event so it compares with bare text.
         */
        public void ATEvent(String event) { seen.add("URC " + event.trim()); }
        public void RINGChanged(boolean on) { seen.add("RING " + on); }
        public void DCDChanged(boolean on) { seen.add("DCD " + on); }
        public void DSRChanged(boolean on) { seen.add("DSR " + on); }
        public void CONNChanged(boolean on) { seen.add("CONN " + on); }
        /**
         * valueOf turns a null response into the text "null", since the queue refuses null
         * elements.
         */
        public void ATResponse(String response) { seen.add(String.valueOf(response)); }

        String next() throws InterruptedException {
            return seen.poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Each recorder must see the same event next, checked in the order given.
     */
    private static void expect(String event, Recorder... recorders) throws InterruptedException {
        for (Recorder r : recorders) {
            assertEquals(event, r.next());
        }
    }

    /** Waits a while for n listener threads: a call-back's thread ends just after its answer. */
    private static void assertListenThreads(int n) throws InterruptedException {
        // Starting at -1 forces one count; it retries up to 100 times, 20 ms apart (about 2 s),
        // until exactly n listen threads are alive.
        int alive = -1;
        for (int i = 0; i < 100 && alive != n; i++, Thread.sleep(20)) {
            alive = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && t.getClass().getName().endsWith("ATCommand$ListenThread")) {
                    alive++;
                }
            }
        }
        assertEquals(n, alive);
    }

    @Test
    public void sendAnswersAsTheModule() throws Exception {
        ATCommand at = new ATCommand(false);
        try {
            assertEquals("\r\nSTANDIN-1\r\n" + OK, at.send("AT+CGMM\r"));
            assertEquals("\r\nStand-in Works\r\nSTANDIN-1\r\nREVISION 01.000\r\n" + OK, at.send("ATI\r"));
            assertEquals(ERROR, at.send("AT+XYZ\r"));
            // 812 spaces make a command of 2+812+1 = 815 chars, which is accepted; 816 is refused
            // with IllegalArgumentException.
            assertEquals(OK, at.send("AT" + " ".repeat(812) + "\r"));
            try {
                at.send("AT" + " ".repeat(813) + "\r");
                fail();
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            at.release();
        }
    }

    @Test
    public void callbackSendAndCancel() throws Exception {
        // true enables data calls; with false a dial answers NO CARRIER and csdSupported is false.
        ATCommand at = new ATCommand(true);
        Recorder r = new Recorder();
        try {
            // With a listener, send returns at once and the answer arrives on r.
            at.send("AT+CGMR\r", r);
            assertEquals("\r\nREVISION 01.000\r\n" + OK, r.next());
            at.send("ATD5551234\r", r);
            // Cancelling the pending dial turns its answer into NO CARRIER and leaves no data
            // call.
            at.cancelCommand();
            assertEquals("\r\nNO CARRIER\r\n", r.next());
            assertFalse(at.getCONN());
            try {
                // With nothing pending, cancelCommand throws IllegalStateException.
                at.cancelCommand();
                fail();
            } catch (IllegalStateException expected) {
            }
            // The channel accepts commands again after a cancel.
            at.send("AT\r", r);
            assertEquals(OK, r.next());
        } finally {
            at.release();
        }
    }

    @Test
    public void clockIsSetAndReadBack() throws Exception {
        ATCommand at = new ATCommand(false);
        try {
            assertEquals(OK, at.send("AT+CCLK=\"30/01/02,03:04:05\"\r"));
            String answer = at.send("AT+CCLK?\r");
            // The clock runs on after being set, so the seconds may have advanced by up to three.
            assertTrue(answer, answer.matches("\r\n\\+CCLK: \"30/01/02,03:04:0[5-8]\"\r\n" + OK));
        } finally {
            at.release();
        }
    }

    @Test
    public void dataCallEchoesUntilBroken() throws Exception {
        ATCommand at = new ATCommand(true);
        Recorder r = new Recorder();
        at.addListener(r);
        try {
            // A dial answers CONNECT 9600 without OK, sets CONN and tells listeners.
            assertEquals("\r\nCONNECT 9600\r\n", at.send("ATD0301234567\r"));
            assertTrue(at.getCONN());
            assertEquals("CONN true", r.next());
            OutputStream out = at.getDataOutputStream();
            out.write(new byte[] {'o', 'k'});
            // write(int) keeps the low 8 bits, so 0x1ff arrives as 255.
            out.write(0x1ff);
            out.flush();
            InputStream in = at.getDataInputStream();
            byte[] b = new byte[2];
            // The call echoes what was written: two bytes, then one more is available.
            assertEquals(2, in.read(b));
            assertEquals("ok", new String(b));
            assertEquals(1, in.available());
            assertEquals(255, in.read());
            // Hanging up returns OK, clears CONN and reports it to listeners.
            assertEquals(OK, at.breakConnection());
            assertFalse(at.getCONN());
            assertEquals("CONN false", r.next());
        } finally {
            at.release();
        }
    }

    @Test
    public void linesAndUrcsReachListenersUntilRemoved() throws Exception {
        ATCommand at = new ATCommand(false);
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        at.addListener(kept);
        at.addListener(removed);
        try {
            // Each event from the module side reaches every registered listener.
            urc("+CREG: 1");
            expect("URC +CREG: 1", kept, removed);
            line(RING, true);
            expect("RING true", kept, removed);
            line(DCD, true);
            expect("DCD true", kept, removed);
            line(DSR, true);
            expect("DSR true", kept, removed);
            assertTrue(at.getRING() && at.getDCD() && at.getDSR());
            // After removal only kept sees the RING drop; removed's queue is checked empty after
            // finally.
            at.removeListener(removed);
            line(RING, false);
            assertEquals("RING false", kept.next());
        } finally {
            at.release();
            // Line states outlive the ATCommand, so they are switched off again for later tests.
            line(RING, false);
            line(DCD, false);
            line(DSR, false);
        }
        assertTrue(removed.seen.isEmpty());
    }

    @Test
    public void releaseStopsListenersAndFreesTheChannel() throws Exception {
        ATCommand all = new ATCommand(false);
        ATCommand ring = null;
        ATCommand none = null;
        try {
            // A plain instance runs five listen threads, and the form with only the third flag
            // true adds one. A fourth instance is refused with IllegalStateException while these
            // three are held.
            assertListenThreads(5);
            ring = new ATCommand(false, false, true, false, false, false);
            assertListenThreads(6);
            none = new ATCommand(true, false, false, false, false, false);
            try {
                new ATCommand(false);
                fail();
            } catch (IllegalStateException expected) {
            }
        } finally {
            all.release();
            if (ring != null) {
                ring.release();
            }
            if (none != null) {
                none.release();
            }
        }
        // After all releases no listen thread is left and a new instance can be made again.
        assertListenThreads(0);
        new ATCommand(false).release();
        ATCommand once = new ATCommand(false);
        Recorder r = new Recorder() {
            public void ATEvent(String event) {
                try {
                    // Releasing from inside a call-back must still deliver this event; if release
                    // threw, the exception text would reach the queue and fail expect.
                    once.release();
                    super.ATEvent(event);
                } catch (ATCommandFailedException e) {
                    seen.add(e.toString());
                }
            }
        };
        once.addListener(r);
        urc("+CREG: 1");
        expect("URC +CREG: 1", r);
        assertListenThreads(0);
    }

    @Test
    public void refusedCommandsAndDataWithoutACall() throws Exception {
        ATCommand at = new ATCommand(false);
        try {
            // A command without the trailing CR is answered ERROR, as is an out-of-range clock
            // value.
            assertEquals(ERROR, at.send("AT"));
            assertEquals(ERROR, at.send("AT+CCLK=\"30/13/40,25:00:00\"\r"));
            assertEquals("\r\nNO CARRIER\r\n", at.send("ATD123\r"));
            assertFalse(at.getCONN() || at.csdSupported());
            try {
                // A null listener is refused with IllegalArgumentException.
                at.send("AT\r", null);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                // Data streams throw IOException without a call: writing here, and reading even
                // with data calls enabled.
                at.getDataOutputStream().write(1);
                fail();
            } catch (IOException expected) {
            }
        } finally {
            at.release();
        }
        ATCommand csd = new ATCommand(true);
        try {
            csd.getDataInputStream().read();
            fail();
        } catch (IOException expected) {
        } finally {
            csd.release();
        }
    }
}
