/*
 * Forwards to java.util.Arrays so existing call sites keep compiling.
 */
package com.renrilin.utils;

import java.util.Arrays;

/**
 * The array copies of java.util.Arrays under the name the older code calls them by.
 */
public class Arrays1_6 {

	private Arrays1_6() {
	}

	/**
	 * @return the first newLength bytes of original, padded with zeros when it is shorter
	 */
	public static byte[] copyOf(byte[] original, int newLength) {
		// {1, 2} copied to length 4 gives {1, 2, 0, 0}; copied to length 1 it gives {1}.
		return Arrays.copyOf(original, newLength);
	}
}
