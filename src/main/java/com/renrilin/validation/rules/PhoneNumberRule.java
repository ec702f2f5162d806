/*
 * Counts digits after dropping every non-digit and one leading 0 or 1; null is never valid.
 */
package com.renrilin.validation.rules;

/**
 * Determines if a string is a valid phone number: ten digits once the other characters and a
 * leading 0 or 1 are dropped, as Formatter.formatPhoneString formats them.
 */
public class PhoneNumberRule {

	public static boolean isValidNumber(String number) {
		if (number == null) {
			return false;
		}
		// "+1 (555) 123-4567" gives 15551234567, then 5551234567 once the leading 1 is dropped:
		// ten digits, so valid.
		String digits = number.replaceAll("\\D", "").replaceAll("^[01]", "");
		return digits.length() == 10;
	}
}
