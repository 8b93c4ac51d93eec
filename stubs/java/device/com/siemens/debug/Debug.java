package device.com.siemens.debug;

/**
 * Module stand-in for the module's debug windows: the text goes to standard error after the
 * window number.
 */
public class Debug {

    public static void print(int module, String s) {
        System.err.println(module + ": " + s.stripTrailing());
    }
}
