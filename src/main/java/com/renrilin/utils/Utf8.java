/*
 * Converts strings to UTF-8 bytes and back; bytes that are not valid UTF-8 decode to the
 * replacement character rather than throwing.
 */
package com.renrilin.utils;

import java.nio.charset.StandardCharsets;

/**
 * Strings to and from their UTF-8 bytes.
 */
public class Utf8 {

	private Utf8() {
	}

	public static byte[] getBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static String newString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
