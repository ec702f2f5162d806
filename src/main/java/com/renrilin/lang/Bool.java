/*
 * Maps a boolean to one letter; the private constructor stops instances.
 */
package com.renrilin.lang;

/**
 * Booleans in one character, for compact log lines.
 */
public class Bool {

	private Bool() {
	}

	/**
	 * @return 'T' for true, 'F' for false
	 */
	public static char toChar(boolean b) {
		return b ? 'T' : 'F';
	}
}
