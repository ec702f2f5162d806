/*
 * Checks Validate's static readers, which take a raw Map of parameters and a raw Map of errors.
 * Each reader looks up a name, trims and converts the value, and returns a result. A missing
 * required value, or a bad one, also puts an entry under that name in errors. JUnit makes a new
 * instance for each test method, so params and errors start empty in each. Because only distinct
 * names count, the size of errors tells how many names failed.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ValidateTest {

	private final Map params = new HashMap();
	private final Map errors = new HashMap();

	@Test
	public void mainGetsTheExpectedErrorCountInEachCase() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Validate.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// main prints five lines, each giving an expected and an actual error count. The split
		// takes both \n and \r\n line ends, and every line must show the two counts equal.
		String[] lines = out.toString("UTF-8").trim().split("\r?\n");
		assertEquals(5, lines.length);
		Pattern counts = Pattern.compile("expected error count: (\\d+); actual=(\\d+);");
		for (String line : lines) {
			Matcher m = counts.matcher(line);
			assertTrue(line, m.find());
			assertEquals(line, m.group(1), m.group(2));
		}
	}

	@Test
	public void blankValuesReadAsAbsentAndArraysAreJoined() {
		params.put("blank", "   ");
		params.put("padded", "  abc ");
		params.put("array", new String[] { " x", "y " });
		// A value that is blank after trimming counts as absent. The required read returns null
		// and records an error, while padded text comes back trimmed.
		assertNull(Validate.requiredString("blank", params, errors));
		assertTrue(errors.containsKey("blank"));
		assertEquals("abc", Validate.requiredString("padded", params, errors));
		// A String[] value comes back as one comma-joined string, here x,y.
		assertEquals("x,y", Validate.getParam("array", params));
		assertEquals("dflt", Validate.optionalString("missing", "dflt", params, errors));
		// An absent optional read returns its default and records nothing, so "blank" is the only
		// error.
		assertEquals(1, errors.size());
	}

	@Test
	public void numbersOutOfRangeAreRecordedButReturned() {
		params.put("n", "11");
		params.put("bad", "1x");
		// 11 is outside 1..10 but is still returned, with an error under "n". A value that is no
		// number, or a missing one, gives 0, each with an error.
		assertEquals(11, Validate.requiredInt("n", params, errors, 1, 10));
		assertTrue(errors.containsKey("n"));
		assertEquals(0, Validate.requiredInt("bad", params, errors));
		assertEquals(0, Validate.requiredInt("missing", params, errors));
		// The same 11 is in range 1..20, so the optional read adds nothing, and an absent one
		// gives null. errors now holds n, bad and missing.
		assertEquals(Integer.valueOf(11), Validate.optionalInt("n", params, errors, 1, 20));
		assertNull(Validate.optionalInt("absent", params, errors));
		assertEquals(3, errors.size());
	}

	@Test
	public void datesAndTimesMustBeRealAndInFormat() {
		// Dates are read as MM/dd/yyyy, and February 30 is refused. Times take hours and minutes
		// only, so a value with seconds is refused.
		params.put("ok", "12/31/2020");
		params.put("feb30", "02/30/2020");
		params.put("time", "12:30");
		params.put("longTime", "12:30:45");
		assertNotNull(Validate.requiredDate("ok", params, errors));
		assertNull(Validate.requiredDate("feb30", params, errors));
		assertNull(Validate.optionalDate("absent", params, errors));
		assertEquals("12:30", Validate.optionalTime("time", params, errors));
		assertNull(Validate.optionalTime("longTime", params, errors));
		// Only the two bad values give errors; the absent optional date returns null without one.
		assertEquals(2, errors.size());
		assertTrue(errors.containsKey("feb30") && errors.containsKey("longTime"));
	}

	@Test
	public void checkboxesAndBooleans() {
		// The checkbox value "on" reads true. "yes" reads false without an error, and a missing
		// required boolean is false with one.
		params.put("cb", "on");
		params.put("yes", "yes");
		assertTrue(Validate.requiredBoolean("cb", params, errors));
		assertFalse(Validate.requiredBoolean("yes", params, errors));
		assertFalse(Validate.requiredBoolean("missing", params, errors));
		// An absent optional boolean takes the default passed in, here true, and records nothing.
		assertTrue(Validate.optionalBooleanWithDefault("absent", params, errors, true));
		assertEquals(1, errors.size());
	}

	@Test
	public void emailsPhonesAndCardsGoThroughTheirRules() {
		params.put("email", "joe.smith@example.com");
		params.put("badEmail", "joe@example");
		params.put("phone", "(555) 123-4567");
		params.put("badPhone", "555-1234");
		params.put("card", "4111 1111 1111 1111".replace(" ", ""));
		params.put("badCard", "4111111111111112");
		params.put("type", "VI");
		// Uses the current month in MMyy form, which counts as unexpired because a card holds
		// through its whole month.
		params.put("exp", new SimpleDateFormat("MMyy").format(Calendar.getInstance().getTime()));
		params.put("oldExp", "0120");
		Validate.requiredEmailAddress("email", params, errors);
		Validate.requiredPhoneNumber("phone", params, errors);
		Validate.requiredCreditCardNumber("card", params, errors);
		// The type check pairs the number given in the call with the type in params;
		// 4111111111111111 passes as VI.
		Validate.requiredCreditCardType("type", params, errors, "4111111111111111", new String[] { "VI", "MC" });
		Validate.requiredCreditCardExpireDate("exp", params, errors, "MMyy");
		// Using errors.toString() as the message shows which name failed.
		assertTrue(errors.toString(), errors.isEmpty());

		// Six failures, one per name: joe@example, a missing address, the seven-digit phone, a
		// number that fails the check digit, and January 2020, long past. The sixth is "type",
		// which passed before but now fails because 5555554444… is not accepted as VI.
		Validate.requiredEmailAddress("badEmail", params, errors);
		Validate.requiredEmailAddress("noEmail", params, errors);
		Validate.requiredPhoneNumber("badPhone", params, errors);
		Validate.requiredCreditCardNumber("badCard", params, errors);
		Validate.requiredCreditCardType("type", params, errors, "5555555555554444", new String[] { "VI", "MC" });
		Validate.requiredCreditCardExpireDate("oldExp", params, errors, "MMyy");
		assertEquals(6, errors.size());
	}
}
