package com.siemens.mp.java.lang;

/**
 * The class Math contains methods for performing basic numeric operations, such as the elementary exponential, logarithm, square root, and trigonometric functions.<br>
 * !!! Number of functions are supported !!!
 */
public final strictfp class Math {

	/**
	 * No instances; every member is a static native. atan2 takes y first, then x, matching the
	 * standard library's argument order.
	 */
	private Math() {}


   /**
    * Returns the arc tangent of a value,
    * @param a The value whose arc tangent is to be returned.
    * @return The arc tangent of the argument.
    */
	public static native double atan(double a);

   /**
    * Converts rectangular coordinates (x, y) to polar coordinates (r,theta) and returns the angle theta part of the polar coordinate.<br>
    * @param y The ordinate coordinate. FIRST !!!
    * @param x The abscissa coordinate. SECOND !!!
    * @return The theta component of the point (r, theta )
    */
	public static native double atan2(double y, double x);
}
