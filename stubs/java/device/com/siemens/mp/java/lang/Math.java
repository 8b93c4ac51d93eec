package device.com.siemens.mp.java.lang;

/**
 * Module stand-in for the module's floating point functions, computed by java.lang.Math.
 */
public class Math {

    public static double atan(double a) {
        return java.lang.Math.atan(a);
    }

    public static double atan2(double y, double x) {
        return java.lang.Math.atan2(y, x);
    }
}
