package device.com.siemens.icm.io;

/**
 * Module stand-in for com.siemens.icm.io.DAC: channel 0, a PWM output that keeps its frequency and
 * duty cycle (percent) while open.
 */
public class DAC {

    private static boolean open;
    private static int frequency;
    private static int dutyCycle;

    public static synchronized void nativeOpen(int channel, int pwmFreq, int duty) {
        check(channel);
        if (open) {
            throw new IllegalStateException("DAC in use");
        }
        dutyCycle = percent(duty);
        frequency = pwmFreq;
        open = true;
    }

    public static synchronized void nativeClose(int channel) {
        check(channel);
        open = false;
    }

    public static synchronized void nativeSetDutyCycle(int channel, int duty) {
        check(channel);
        if (!open) {
            throw new IllegalStateException("DAC not open");
        }
        dutyCycle = percent(duty);
    }

    private static int percent(int duty) {
        if (duty < 0 || duty > 100) {
            throw new IllegalArgumentException("duty cycle " + duty + "%");
        }
        return duty;
    }

    private static void check(int channel) {
        if (channel != 0) {
            throw new IllegalArgumentException("no DAC channel " + channel);
        }
    }

    /** Nothing to free on this host. */
    public static void finalize(Object self) {
    }
}
