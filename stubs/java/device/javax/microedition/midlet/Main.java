package device.javax.microedition.midlet;

/**
 * Module stand-in for the VM side of javax.microedition.midlet.Main: the MIDlet to start and the
 * VM's stop.
 */
public class Main {

    /** The class named by the JAD's MIDlet-1 ("name, icon, class"), or null. */
    public static String getStartMidlet() {
        String midlet = MIDlet.jad().get("MIDlet-1");
        return midlet == null ? null : midlet.split(",")[2].trim();
    }

    public static void stopVM() {
        System.exit(0);
    }
}
