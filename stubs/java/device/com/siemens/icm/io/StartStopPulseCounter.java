package device.com.siemens.icm.io;

import java.io.IOException;

/** Module stand-in for com.siemens.icm.io.StartStopPulseCounter on the {@link PulseInput}. */
public class StartStopPulseCounter {

    private static final String START_STOP = "start/stop";

    public static void openStartStopPctr() throws IOException {
        PulseInput.open(START_STOP, 0);
    }

    public static void closeStartStopPctr() throws IOException {
        PulseInput.close(START_STOP);
    }

    public static void startStartStopPctr() throws IOException {
        PulseInput.run(START_STOP, true);
    }

    public static void resumeStartStopPctr() throws IOException {
        PulseInput.run(START_STOP, false);
    }

    public static int stopStartStopPctr() throws IOException {
        return PulseInput.stop(START_STOP);
    }

    public static int getStartStopPctrValue() throws IOException {
        return PulseInput.count(START_STOP);
    }

    /** Nothing to free on this host. */
    public static void finalize(Object self) {
    }
}
