package device.com.siemens.icm.misc;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.function.ToLongFunction;

/**
 * Module stand-in for the module's memory figures: the JVM's heap, and its code cache for the
 * byte code compiler.
 */
public class Runtime2 {

    public static long usedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long totalMemoryCompiler() {
        return codeCache(MemoryUsage::getCommitted);
    }

    public static long usedMemoryCompiler() {
        return codeCache(MemoryUsage::getUsed);
    }

    public static void requestMipsLevel(int mipsLevel) {
        // the host runs at its own speed
    }

    private static long codeCache(ToLongFunction<MemoryUsage> figure) {
        long sum = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getName().startsWith("CodeHeap") || pool.getName().equals("CodeCache")) {
                sum += figure.applyAsLong(pool.getUsage());
            }
        }
        return sum;
    }
}
