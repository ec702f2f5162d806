/*
 * Hands out ids under one lock, each the clock's milliseconds shifted left by COUNT_BITS, or one
 * more than the last id if that is larger.
 */
package com.renrilin.utils;

/**
 * Positive ids that are unique within the process and, being built on the clock, differ from the
 * ids of earlier runs.
 */
public class UniqueId {

	/** the low bits, below the milliseconds of the clock, count the ids of one millisecond */
	private static final int COUNT_BITS = 20;

	private static long lastId;

	private UniqueId() {
	}

	public static synchronized long generateId() {
		// Up to 2^20 ids in one millisecond stay within it; any beyond that run ahead of the clock
		// until the clock catches up.
		long id = Math.max(lastId + 1, System.currentTimeMillis() << COUNT_BITS);
		lastId = id;
		return id;
	}
}
