package device.com.siemens.icm.io;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Module stand-in for com.siemens.icm.io.BearerControl: the packet bearer, whose states (1 down to
 * 5 limited up, as in BearerControlListener) console bearer sets; a hang-up takes it down.
 */
public class BearerControl {

    private static final int DOWN = 1;
    private static final BlockingQueue<Integer> changes = new LinkedBlockingQueue<>();
    private static int state = DOWN;

    /** Console bearer STATE: the bearer enters state. */
    public static synchronized void enter(int newState) {
        if (newState < DOWN || newState > 5) {
            throw new IllegalArgumentException("bearer states 1..5");
        }
        state = newState;
        changes.add(newState);
    }

    public static synchronized void nativeHangUp() {
        if (state != DOWN) {
            enter(DOWN);
        }
    }

    public static int waitStateChange() {
        while (true) {
            try {
                return changes.take();
            } catch (InterruptedException e) {
                // the bearer's listener thread is never meant to stop waiting
            }
        }
    }

    /** Nothing to free on this host. */
    public static void finalize(Object self) {
    }
}
