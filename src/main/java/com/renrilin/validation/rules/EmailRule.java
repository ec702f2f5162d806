/*
 * Trims the text and matches it against one compiled pattern; null is never valid.
 */
package com.renrilin.validation.rules;

import java.util.regex.Pattern;

/**
 * Determines if a string is a valid email address: a local part, "@", and a domain of dot
 * separated labels ending in a top-level name of two or more letters.
 */
public class EmailRule {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
