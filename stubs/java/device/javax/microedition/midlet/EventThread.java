package device.javax.microedition.midlet;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Module stand-in for the AMS events that javax.microedition.midlet.EventThread waits for. The
 * console and the tests post them.
 */
public class EventThread {

    public static final int DESTROY = 0;
    public static final int PAUSE = 1;
    public static final int START = 2;
    public static final int STOP = 3;

    private static final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();

    public static void post(int event) {
        events.add(event);
    }

    public static int getEvent(Object thread) {
        while (true) {
            try {
                return events.take();
            } catch (InterruptedException e) {
                // the AMS thread is never meant to stop waiting
            }
        }
    }
}
