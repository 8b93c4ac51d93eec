package device.com.siemens.icm.misc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Module stand-in for the module's hardware watchdog: not kicked in time, it restarts the module,
 * which here ends the VM with status 3.
 */
public class Watchdog {

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "watchdog");
        t.setDaemon(true);
        return t;
    });
    private static ScheduledFuture<?> expiry;
    private static int seconds;

    public static synchronized void nativeStart(int sec) {
        if (sec < 0) {
            throw new IllegalArgumentException("watchdog timeout " + sec);
        }
        seconds = sec;
        arm();
    }

    public static synchronized void nativeKick() {
        if (seconds == 0) {
            throw new IllegalStateException("watchdog not started");
        }
        arm();
    }

    private static void arm() {
        if (expiry != null) {
            expiry.cancel(false);
            expiry = null;
        }
        if (seconds > 0) {
            expiry = timer.schedule(() -> {
                System.out.println("watchdog expired after " + seconds + " s: restarting the module");
                System.exit(3);
            }, seconds, TimeUnit.SECONDS);
        }
    }
}
