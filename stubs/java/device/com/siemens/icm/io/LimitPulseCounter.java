package device.com.siemens.icm.io;

import java.io.IOException;

/** Module stand-in for com.siemens.icm.io.LimitPulseCounter on the {@link PulseInput}. */
public class LimitPulseCounter {

    private static final String LIMIT = "limit";

    public static void openLimitPctr(int limit) throws IOException {
        if (limit < 1) {
            throw new IOException("pulse limit " + limit);
        }
        PulseInput.open(LIMIT, limit);
        PulseInput.run(LIMIT, true);
    }

    public static void closeLimitPctr() throws IOException {
        PulseInput.close(LIMIT);
    }

    public static void stopLimitPctr() throws IOException {
        PulseInput.stop(LIMIT);
    }

    public static int waitListener() throws IOException {
        return PulseInput.awaitLimit(LIMIT);
    }

    public static void notifyListener() throws IOException {
        PulseInput.wake(LIMIT);
    }

    /** Nothing to free on this host. */
    public static void finalize(Object self) {
    }
}
