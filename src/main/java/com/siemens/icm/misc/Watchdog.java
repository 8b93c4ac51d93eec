package com.siemens.icm.misc;

/**
 * The watchdog must be activated periodically to prevent an unintended reset of the CPU. This class
 * provides methods to start the watchdog with a specified value and to kick the watchdog later.
 */
public class Watchdog
{
    /**
     * This class is not meant to be instantiated. Therefore to disable the default constructor, we
     * specify it as private.
     */
    private Watchdog()
    {
        /* Private constructor preventing object instantiation */
    }

    /**
     * The function starts the watchdog with a defined timeout value.
     * 
     * THis is a static access point. It is not possible to instantiate an object of this class.
     * 
     * @param sec
     *            WD Timeout in seconds.
     * @exception IllegalArgumentException
     *                if the argument is not accepted
     */
    public static void start(int sec) throws IllegalArgumentException
    {
        // Rejecting an unaccepted timeout is left entirely to the native side; no range is checked
        // here.
        nativeStart(sec);
    }

    /**
     * The function is used to prevent the watchdog from resetting the CPU. The watchdog must first
     * be started with Watchdog.start().
     * 
     * THis is a static access point. It is not possible to instantiate an object of this class.
     * 
     * @exception IllegalStateException
     *                if the watchdog has not yet been started
     */
    public static void kick() throws IllegalStateException
    {
        // Whether start() was called is tracked natively; this method keeps no flag of its own.
        nativeKick();
    }

    /**
     * Declared exceptions document what the native side may throw; the Java wrappers add no
     * handling.
     */
    private static native void nativeStart(int sec) throws IllegalArgumentException;

    private static native void nativeKick() throws IllegalStateException;
}
