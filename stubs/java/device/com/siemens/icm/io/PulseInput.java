package device.com.siemens.icm.io;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Module stand-in for the module's one pulse counter input, shared by LimitPulseCounter and
 * StartStopPulseCounter: one counter uses it at a time and counts console pulses while it runs.
 * A limit counter counts up to its limit, records the limit as reached and counts on from zero.
 */
public class PulseInput {

    private static String user;
    private static boolean running;
    private static int count;
    private static int limit;
    private static int reached;
    private static boolean woken;

    /** Console pulses N: N pulses arrive at the input. */
    public static synchronized void pulses(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("pulses " + n);
        }
        if (running) {
            count += n;
            if (limit > 0) {
                reached += count / limit;
                count %= limit;
            }
            PulseInput.class.notifyAll();
        }
    }

    /** Takes the input for counter (its limit, 0 for none), stopped at zero. */
    static synchronized void open(String counter, int counterLimit) throws IOException {
        if (user != null) {
            throw new IOException("pulse counter input in use by the " + user + " counter");
        }
        user = counter;
        limit = counterLimit;
        running = false;
        count = 0;
        reached = 0;
        woken = false;
    }

    static synchronized void close(String counter) throws IOException {
        check(counter);
        user = null;
        running = false;
        PulseInput.class.notifyAll();
    }

    static synchronized void check(String counter) throws IOException {
        if (!counter.equals(user)) {
            throw new IOException("no " + counter + " counter open");
        }
    }

    /** Runs from zero (start) or on from the count (resume). */
    static synchronized void run(String counter, boolean fromZero) throws IOException {
        check(counter);
        if (fromZero) {
            count = 0;
        }
        running = true;
    }

    /** Stops counting and returns the count. */
    static synchronized int stop(String counter) throws IOException {
        check(counter);
        running = false;
        return count;
    }

    static synchronized int count(String counter) throws IOException {
        check(counter);
        return count;
    }

    /** Blocks until the limit is reached (returns it) or wake is called (returns 0). */
    static synchronized int awaitLimit(String counter) throws IOException {
        try {
            while (reached == 0 && !woken) {
                check(counter);
                PulseInput.class.wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("waiting for the pulse limit");
        }
        check(counter);
        if (woken) {
            woken = false;
            return 0;
        }
        reached--;
        return limit;
    }

    static synchronized void wake(String counter) throws IOException {
        check(counter);
        woken = true;
        PulseInput.class.notifyAll();
    }
}
