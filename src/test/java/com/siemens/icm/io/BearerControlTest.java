/*
 * Checks that a BearerControl listener gets state changes in order and that hangUp from UP reports
 * DOWN. A second hangUp while already down reports nothing, since the next state taken is
 * LIMITED_UP.
 */
package com.siemens.icm.io;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;

/** The packet bearer's states. */
public class BearerControlTest {

    @Test(timeout = 5000)
    public void listenerGetsTheBearerStatesAndHangUpBringsItDown() throws Exception {
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        BearerControlListener listener = states::add;
        BearerControl.addListener(listener);
        device.com.siemens.icm.io.BearerControl.enter(BearerControlListener.BEARER_STATE_CONNECTING);
        device.com.siemens.icm.io.BearerControl.enter(BearerControlListener.BEARER_STATE_UP);
        assertEquals(BearerControlListener.BEARER_STATE_CONNECTING, (int) states.take());
        assertEquals(BearerControlListener.BEARER_STATE_UP, (int) states.take());
        BearerControl.hangUp();
        assertEquals(BearerControlListener.BEARER_STATE_DOWN, (int) states.take());
        BearerControl.hangUp();
        device.com.siemens.icm.io.BearerControl.enter(BearerControlListener.BEARER_STATE_LIMITED_UP);
        assertEquals(BearerControlListener.BEARER_STATE_LIMITED_UP, (int) states.take());
        // The listener is registered on the class itself, so it would outlive the test without
        // removal.
        BearerControl.removeListener(listener);
    }
}
