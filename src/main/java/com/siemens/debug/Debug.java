package com.siemens.debug;

/**
 This API class enables M2M Java modules to print Debug messages to
 the PSM.
 <p>
 Each of the convenience methods prints to the Debug Window of the
 corresponding module.
 */
public class Debug {
    /** Function related to JVM operation */
    public static final int jVM = 0;
    /** Function related to GSM communication */
    public static final int jComm = 1;
    /** Function related to networking */
    public static final int jNet = 2;
    /** Function related to AT Commands */
    public static final int jAtCmd = 3;
    /** Function related to File Flash System */
    public static final int jFFS = 4;
    /** Function related to media */
    public static final int jMedia = 5;
    /** Function related to security */
    public static final int jSec = 6;
    /** Function related to Network Broadcasts. */
    public static final int jNetBC = 11;
    /** Function related to Location Services */
    public static final int jLocation = 12;
    /** Function related to Landmarks */
    public static final int jLandmStr = 13;

    /**
     * Prevent from instantiation
     */
    private Debug() {
    }

    /** Print the Debug Message to the PSM for the module:
     *  <tt>jVM, jComm, jNet, jAtCmd, jFFS</tt>
     *  @param module value, for which PSM Debug Window is to be printed.
     *  @param s The string to be printed
     */
    public static void out(int module, String s) {
        // The module number is passed through unchanged, so any int reaches the native print, not
        // just the named constants.
        print(module, s);
    }

    /**
     * Opens debug window 0 (jVM)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void Vm(String s) {
        // Each convenience method forwards to print with its fixed window constant.
        print(jVM, s);
    }

    /**
     * Opens debug window 1 (jComm)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void Comm(String s) {
        print(jComm, s);
    }

    /**
     * Opens debug window 2 (jNet)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void Net(String s) {
        print(jNet, s);
    }

    /**
     * Opens debug window 3 (jAtCmd)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void AtCmd(String s) {
        print(jAtCmd, s);
    }

    /**
     * Opens debug window 4 (jFFS)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void FFS(String s) {
        print(jFFS, s);
    }

    /**
     * Opens debug window 5 (jMedia)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void Media(String s) {
        print(jMedia, s);
    }

    /**
     * Opens debug window 6 (jSec)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void Sec(String s) {
        print(jSec, s);
    }

    /**
     * Opens debug window 13 (jLandmStr)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void LandmStr(String s) {
        // Window numbers are not contiguous: jSec is 6, and the named constants resume at 11
        // (jNetBC), 12 (jLocation) and 13 (jLandmStr).
        print(jLandmStr, s);
    }

    /**
     * Opens debug window 12 (jLocation)
     * <p>
     * This method enables M2M Java modules to print Debug
     * messages to the PSM.
     *              
     * @param s The string to be printed
     */
    public static void Location(String s) {
        print(jLocation, s);
    }

    /**
     * All output goes through this one native call. The module value selects the Debug Window that
     * receives the string.
     */
    private static native void print(int module, String s);
} // Debug
