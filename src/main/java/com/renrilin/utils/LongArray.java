/*
 * Each add copies the array into one a slot larger, so n adds cost O(n^2) copying; contains scans
 * the whole array.
 */
package com.renrilin.utils;

import java.util.Arrays;

/**
 * A small growable list of longs, kept as a plain array.
 */
public class LongArray {

	private long[] values;

	public LongArray(long[] values) {
		// The given array is kept rather than copied until the first add replaces it; values()
		// also returns the array that is kept.
		this.values = values;
	}

	public boolean contains(long value) {
		for (long v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	public void add(long value) {
		values = Arrays.copyOf(values, values.length + 1);
		values[values.length - 1] = value;
	}

	/** The values, in the order they were added. */
	public long[] values() {
		return values;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
