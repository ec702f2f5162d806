/*
 * Converts Properties to their file text with store and back with load. The IOException the
 * in-memory streams declare is turned into an unchecked one.
 */
package com.renrilin.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Keeps a set of properties in one string (the properties file form) and reads it back.
 */
public class AppUtil {

	public static String toString(Properties props) {
		final StringWriter out = new StringWriter();
		try {
			// store also writes a date comment line, so the same properties can give different
			// strings at different times.
			props.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e); // a StringWriter does not fail
		}
		return out.toString();
	}

	/** The properties in the string; none for a null or empty string. */
	public static Properties fromString(String value) {
		final Properties props = new Properties();
		// A null string gives an empty set rather than an error.
		if (value != null) {
			try {
				props.load(new StringReader(value));
			} catch (IOException e) {
				throw new IllegalStateException(e); // a StringReader does not fail
			}
		}
		return props;
	}
}
