package com.siemens.icm.misc;

/**
 * Singleton wrapper around native memory and CPU-level queries. All queries are static natives, so
 * the instance from getRuntime() carries no state of its own.
 */
public class Runtime2
{
    /**
     * Created eagerly at class load, so getRuntime() never returns null and needs no locking.
     */
    private static Runtime2 currentRuntime = new Runtime2();

    public static Runtime2 getRuntime()
    {
        return currentRuntime;
    }

    /**
     * Private so that currentRuntime stays the only instance.
     */
    private Runtime2()
    {
        /* Private constructor preventing Runtime2 objects */
    }

    /**
     * This function returns the amount of heap memory currently used by all executing midlet
     * suites.
     * 
     * @return The amount of heap memory currently consumed by the midlet.
     */
    public static native long usedMemory();

    /**
     * This function returns the total amount of heap memory (free and used) reserved for the Java
     * VMM of the Java byte code compiler.
     * 
     * @return The total Java heap memory (free and used) reserved for the byte code compiler.
     */
    public static native long totalMemoryCompiler();

    /**
     * This function returns the amount of used heap memory reserved for the Java VMM of the Java
     * byte code compiler.
     * 
     * @return The used Java heap memory reserved for the byte code compiler.
     */
    public static native long usedMemoryCompiler();

    /**
     * This function allows to request the CPU clock performance level given as MIPS.
     * 
     * @param mipsLevel
     *            the CPU clock performance level.
     */
    public static native void requestMipsLevel(int mipsLevel);
}
