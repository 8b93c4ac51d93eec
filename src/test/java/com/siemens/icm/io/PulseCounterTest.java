/*
 * Tests the two counters on the single pulse input, fed through PulseInput.pulses. The limit
 * counter reports to its listeners when the count reaches its limit. The start/stop counter counts
 * only between start and stop. Only one counter may hold the input at a time, until it is
 * released.
 */
package com.siemens.icm.io;

import static org.junit.Assert.*;

import device.com.siemens.icm.io.PulseInput;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;

/** The limit and start/stop counters on the one pulse counter input. */
public class PulseCounterTest {

    @Test(timeout = 5000)
    public void limitCounterTellsWhenThePulsesReachTheLimit() throws Exception {
        LimitPulseCounter counter = new LimitPulseCounter(3);
        BlockingQueue<Integer> limits = new LinkedBlockingQueue<>();
        counter.addListener(limits::add);
        // After four pulses the limit of 3 has been reached, and the listener receives the limit
        // value 3, not the pulse total.
        PulseInput.pulses(2);
        PulseInput.pulses(2);
        assertEquals(3, (int) limits.take());
        // Two more pulses reach the limit again, so counting goes on after each report.
        PulseInput.pulses(2);
        assertEquals(3, (int) limits.take());
        counter.stop();
        counter.release();
    }

    @Test
    public void startStopCounterCountsWhileItRuns() throws IOException {
        StartStopPulseCounter counter = new StartStopPulseCounter();
        // These pulses come before start and are not counted.
        PulseInput.pulses(4);
        counter.start();
        PulseInput.pulses(5);
        assertEquals(5, counter.getValue());
        assertEquals(5, counter.stop());
        PulseInput.pulses(3);
        // Resume continues from 5 and skips the 3 pulses seen while stopped, so the count is 5 + 2
        // = 7.
        counter.resume();
        PulseInput.pulses(2);
        assertEquals(7, counter.stop());
        // Start, unlike resume, sets the count back to 0.
        counter.start();
        assertEquals(0, counter.getValue());
        counter.release();
    }

    @Test
    public void oneCounterAtATimeAndNoneAfterRelease() throws IOException {
        StartStopPulseCounter counter = new StartStopPulseCounter();
        // While the start/stop counter holds the input, no counter of either kind can be made.
        assertThrows(IOException.class, () -> new LimitPulseCounter(5));
        assertThrows(IOException.class, StartStopPulseCounter::new);
        counter.release();
        assertThrows(IOException.class, counter::getValue);
        // After release the input is free for a new counter.
        new LimitPulseCounter(2).release();
    }
}
