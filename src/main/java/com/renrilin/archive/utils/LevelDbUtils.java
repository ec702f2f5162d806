/*
 * Paired conversions, so for well-formed text fromString followed by toString gives the text back.
 * Bytes that are not valid UTF-8 decode to replacement characters, and null input throws.
 */
package com.renrilin.archive.utils;

import java.nio.charset.StandardCharsets;

/**
 * Strings in the archive's LevelDB keys are stored as UTF-8.
 */
public final class LevelDbUtils {

	private LevelDbUtils() {
	}

	public static byte[] fromString(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String toString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
