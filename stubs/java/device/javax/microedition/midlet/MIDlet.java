package device.javax.microedition.midlet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Module stand-in for the AMS side of javax.microedition.midlet.MIDlet: the VM's end, the paused
 * state, resume requests and the application properties of the JAD named by module.jad.
 */
public class MIDlet {

    static volatile boolean paused;

    public static void notifyDestroyed(Object midlet) {
        System.exit(0);
    }

    public static void notifyPaused(Object midlet) {
        paused = true;
    }

    public static void resumeRequest(Object midlet) {
        paused = false;
        EventThread.post(EventThread.START);
    }

    /**
     * Only the JAD is read, anew on each call; MIDP also reads the JAR manifest.
     */
    public static String getAppProperty(Object midlet, String key) {
        return jad().get(key);
    }

    /** The "Name: value" lines of the file named by module.jad; empty without one. */
    static Map<String, String> jad() {
        Map<String, String> properties = new HashMap<>();
        String file = System.getProperty("module.jad");
        if (file == null) {
            return properties;
        }
        try {
            for (String line : Files.readAllLines(Path.of(file))) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("module.jad: " + e, e);
        }
        return properties;
    }
}
