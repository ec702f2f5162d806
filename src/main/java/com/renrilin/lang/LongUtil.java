/*
 * Converts between absolute times and ages measured against the caller's clock.
 */
package com.renrilin.lang;

/**
 * Times sent between computers as ages (how long ago), so that the receiver reads them against its own clock. A
 * time of 0 or less (never) travels as the age -1 and comes back as 0.
 */
public final class LongUtil {

	private LongUtil() {
	}

	public static long toAge(long now, long timestamp) {
		// A timestamp ahead of now, from clock skew, clamps to age 0: now 100 with timestamp 120
		// gives 0.
		return timestamp > 0 ? Math.max(0, now - timestamp) : -1;
	}

	public static long fromAge(long now, long age) {
		// Age 30 at now 1000 gives 970; the never marker -1 gives 0.
		return age >= 0 ? now - age : 0;
	}
}
