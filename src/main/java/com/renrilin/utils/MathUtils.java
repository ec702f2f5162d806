/*
 * getDuration reuses getRatio, e.g. 600 units at 200 per second gives 3 seconds, and at 0 per
 * second it gives 0 rather than infinity.
 */
package com.renrilin.utils;

/**
 * Ratios and rates that give 0 instead of NaN or infinity when there is nothing to divide by.
 */
public class MathUtils {

	private MathUtils() {
	}

	/**
	 * @return numerator / denominator, or 0 when the denominator is 0
	 */
	public static double getRatio(double numerator, double denominator) {
		return denominator == 0 ? 0 : numerator / denominator;
	}

	/**
	 * @return the amount per second over the given milliseconds, or 0 when no time passed
	 */
	public static double getRate(double amount, double millis) {
		// e.g. 50 units over 250 ms gives 50 * 1000.0 / 250 = 200 per second.
		return millis == 0 ? 0 : amount * 1000.0 / millis;
	}

	/**
	 * @return the seconds it takes to do the amount at the rate per second, or 0 when the rate is 0
	 */
	public static double getDuration(double amount, double ratePerSecond) {
		return getRatio(amount, ratePerSecond);
	}
}
