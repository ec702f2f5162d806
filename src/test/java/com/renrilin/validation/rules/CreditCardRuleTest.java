/*
 * Checks CreditCardRule's static checks: the check digit of a card number, the pairing of a number
 * with a type among those accepted, and an expiration date against a format. The last test
 * attaches a handler to the class's logger at FINEST and runs main, whose log messages report each
 * check. Level and handler are restored in finally so other tests see the logger as before.
 */
package com.renrilin.validation.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class CreditCardRuleTest {

	/**
	 * The type codes accepted in most cases; tests that need a narrower list pass their own.
	 */
	private static final String[] TYPES = { "VI", "MC", "AX", "DI" };

	@Test
	public void luhnCheckPassesOnlyNumbersWhoseCheckDigitFits() {
		// From the right, every second digit is doubled and the digits of the products are added
		// up. 18 gives 1×2 + 8 = 10, a multiple of ten, so it passes. 19 gives 11 and fails, and 0
		// sums to 0. A number written with dashes fails.
		for (String valid : new String[] { "4111111111111111", "5555555555554444", "378282246310005", "6011111111111117",
				"4222222222222", "18", "0" }) {
			assertTrue(valid, CreditCardRule.isValidNumber(valid));
		}
		for (String invalid : new String[] { "4111111111111112", "5555555555554443", "378282246310006", "19",
				"4111-1111-1111-1111" }) {
			assertFalse(invalid, CreditCardRule.isValidNumber(invalid));
		}
	}

	@Test
	public void eachTypeHasItsLengthAndPrefix() {
		// A number fails its type if it belongs to another type, fails the check digit, or the
		// type is not in the accepted list. An empty number also fails. 4222222222222 is a
		// 13-digit number that still passes as VI.
		assertTrue(CreditCardRule.isValidType("4111111111111111", "VI", TYPES));
		assertTrue(CreditCardRule.isValidType("4222222222222", "VI", TYPES));
		assertTrue(CreditCardRule.isValidType("5555555555554444", "MC", TYPES));
		assertTrue(CreditCardRule.isValidType("378282246310005", "AX", TYPES));
		assertTrue(CreditCardRule.isValidType("6011111111111117", "DI", TYPES));
		assertFalse(CreditCardRule.isValidType("5555555555554444", "VI", TYPES));
		assertFalse(CreditCardRule.isValidType("4111111111111111", "AX", TYPES));
		assertFalse(CreditCardRule.isValidType("4111111111111112", "VI", TYPES));
		assertFalse(CreditCardRule.isValidType("4111111111111111", "MC", new String[] { "VI" }));
		assertFalse(CreditCardRule.isValidType("4111111111111111", "VI", new String[0]));
		assertFalse(CreditCardRule.isValidType("", "VI", TYPES));
	}

	@Test
	public void expirationHoldsThroughTheWholeMonth() {
		// The test relies on EXPIRATION_LONG_PATTERN matching the MMyyyy passed to the check. The
		// current month is still valid; the month before it is not.
		SimpleDateFormat format = new SimpleDateFormat(CreditCardRule.EXPIRATION_LONG_PATTERN);
		Calendar cal = Calendar.getInstance();
		assertTrue(CreditCardRule.isValidExpiration(format.format(cal.getTime()), "MMyyyy"));
		cal.add(Calendar.MONTH, -1);
		assertFalse(CreditCardRule.isValidExpiration(format.format(cal.getTime()), "MMyyyy"));
		// Month 13, and text that is no date at all, both fail.
		assertFalse(CreditCardRule.isValidExpiration("1399", "MMyy"));
		assertFalse(CreditCardRule.isValidExpiration("soon", "MMyy"));
	}

	@Test
	public void mainLogsTheChecksAtFinest() {
		Logger log = Logger.getLogger(CreditCardRule.class.getName());
		final List<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Level oldLevel = log.getLevel();
		// The logger's own level must admit FINEST; otherwise those records never reach the
		// handler.
		log.setLevel(Level.FINEST);
		log.addHandler(handler);
		try {
			CreditCardRule.main(new String[] { "4111111111111111" });
			// With four arguments, main checks the number, the type "V", and the expiration 1299
			// read with MMyy.
			CreditCardRule.main(new String[] { "4111111111111112", "V", "1299", "MMyy" });
		} finally {
			log.removeHandler(handler);
			log.setLevel(oldLevel);
		}
		// Index 1 is the first message of the second run, so the one-argument run must log exactly
		// one message. The four-argument run logs its expiration check last.
		assertEquals("VALID    Number (4111111111111111).", messages.get(0));
		assertEquals("INVALID  Number (4111111111111112).", messages.get(1));
		assertEquals("INVALID  expiration (1299) with format (MMyy).", messages.get(messages.size() - 1));
	}
}
