package device.com.siemens.icm.io;

/**
 * Module stand-in for com.siemens.icm.io.ADC: channels 0 and 1 measure what console adc sets. An
 * open channel takes one measurement per interval (in ms) for the listener's wait; a channel is
 * used by one ADC at a time.
 */
public class ADC {

    private static final int[] measured = new int[2];
    private static final int[] interval = new int[2];
    private static final boolean[] open = new boolean[2];
    private static final boolean[] cancelled = new boolean[2];

    /** Console adc CH VALUE: what channel CH measures from now on. */
    public static synchronized void measure(int channel, int value) {
        measured[check(channel)] = value;
    }

    private static int check(int channel) {
        if (channel < 0 || channel >= measured.length) {
            throw new IllegalArgumentException("no ADC channel " + channel + " (0 or 1)");
        }
        return channel;
    }

    public static synchronized void nativeOpen(int channel, int ms) {
        if (open[check(channel)]) {
            throw new IllegalStateException("ADC channel " + channel + " in use");
        }
        open[channel] = true;
        interval[channel] = ms;
        cancelled[channel] = false;
    }

    public static synchronized void nativeClose(int channel) {
        open[check(channel)] = false;
        ADC.class.notifyAll();
    }

    public static synchronized int nativeGetValue(int channel) {
        return measured[check(channel)];
    }

    /**
     * Waits one interval and puts its measurement into values; 0 when cancelled or closed first.
     * With an interval of 0 or less no measurement comes.
     */
    public static synchronized int nativeWaitValues(int channel, int[] values) {
        long end = System.currentTimeMillis() + interval[check(channel)];
        try {
            while (open[channel] && !cancelled[channel]) {
                long left = end - System.currentTimeMillis();
                if (interval[channel] > 0 && left <= 0) {
                    values[0] = measured[channel];
                    return 1;
                }
                ADC.class.wait(interval[channel] > 0 ? left : 0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cancelled[channel] = false;
        return 0;
    }

    public static synchronized void nativeCancelWaitValues(int channel) {
        cancelled[check(channel)] = true;
        ADC.class.notifyAll();
    }

    /** Nothing to free on this host. */
    public static void finalize(Object self) {
    }
}
