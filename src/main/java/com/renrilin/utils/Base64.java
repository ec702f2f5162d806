/*
 * Wraps java.util.Base64: decoding is lenient, while encoding and validation are strict.
 */
package com.renrilin.utils;

/**
 * Base64 text of bytes, on one line.
 */
public class Base64 {

	/**
	 * Decodes Base64 text; line breaks in it are skipped.
	 * 
	 * @throws IllegalArgumentException when the text is no Base64
	 */
	public byte[] decode(String text) {
		// The MIME decoder skips every character outside the Base64 alphabet, not only line
		// breaks, so decode accepts text that isValid refuses.
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public String encodeWithoutNewlines(byte[] bytes) {
		return encodeWithoutWhitespace(bytes);
	}

	public static String encodeWithoutWhitespace(byte[] bytes) {
		// The basic encoder pads with = and never breaks lines.
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @return true when the text is Base64 with no whitespace
	 */
	public static boolean isValid(String text) {
		if (text == null) {
			return false;
		}
		try {
			// The basic decoder refuses whitespace and line breaks.
			java.util.Base64.getDecoder().decode(text);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
