/*
 * Checks Formatter's static helpers one group at a time: its main, file sizes, durations,
 * trimming, masking and padding of numbers, and encodings. The main test swaps System.out for a
 * buffer and restores it in finally, so a failure still leaves the real stream in place.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FormatterTest {

	@Test
	public void mainTrimsLongNamesToTwentyCharacters() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Formatter.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// Each sample name is cut to its first 20 characters and marked with "...". "PRO Server
		// name that" and "Joe's really very lo" are each 20 long. Carriage returns are removed so
		// the check also holds where println writes \r\n.
		assertEquals("PRO Server name that...\nJoe's really very lo...\n", out.toString("UTF-8").replace("\r", ""));
	}

	@Test
	public void fileSizesUseTheLargestUnitAndBytesBelowOneKilobyte() {
		// Null and negative sizes read as "0 MB". Below 1024 the size is shown in bytes, singular
		// for 1.
		assertEquals("0 MB", Formatter.getFileSizeString((Long) null));
		assertEquals("0 MB", Formatter.getFileSizeString(-5L));
		assertEquals("1 Byte", Formatter.getFileSizeString(1L));
		assertEquals("1023 Bytes", Formatter.getFileSizeString(1023L));
		// 1536 / 1024 = 1.5 gives KB. 1048576 is 1024^2, 2 × 1024^3 gives 2.0 GB, and
		// 1099511627776 is 1024^4. Each is shown with one decimal in the largest unit reached.
		assertEquals("1.5 KB", Formatter.getFileSizeString(1536L));
		assertEquals("1.0 MB", Formatter.getFileSizeString(1048576L));
		assertEquals("2.0 GB", Formatter.getFileSizeString(2L * 1073741824L));
		assertEquals("1.0 TB", Formatter.getFileSizeString(1099511627776L));
		assertEquals("n/a", Formatter.getFileSizeString(null, "n/a"));
	}

	@Test
	public void durationsPickTheirUnitsByMagnitude() {
		assertEquals("999ms", Formatter.getDurationString(999));
		// Under a minute only seconds show, followed by a space. 3661000 ms is 1 h 1 min 1 s, but
		// from an hour up only hours and minutes show.
		assertEquals("59sec ", Formatter.getDurationString(59999));
		assertEquals("1min 1sec", Formatter.getDurationString(61000));
		assertEquals("1hr 1min", Formatter.getDurationString(3661000));
		// 65 minutes gives 01:05. The audio form takes seconds: 5 gives 0:05 with unpadded
		// minutes, and 3730 is 1 h 2 min 10 s, shown as 01:02:10.
		assertEquals("01:05", Formatter.getHourMinuteString(65 * 60000L));
		assertEquals("0:05", Formatter.getAudioTimeString(5));
		assertEquals("01:02:10", Formatter.getAudioTimeString(3730));
	}

	@Test
	public void trimsKeepTheirLengthAndMarkTheCut() {
		assertEquals("short", Formatter.rightTrim("short", 20));
		// rightTrim keeps the first n characters and appends "...", while leftTrim keeps the last
		// n after "...". A string within n comes back as is, and null gives an empty string.
		assertEquals("abc...", Formatter.rightTrim("abcdef", 3));
		assertEquals("...def", Formatter.leftTrim("abcdef", 3));
		assertEquals("", Formatter.rightTrim(null, 3));
	}

	@Test
	public void numbersAreObscuredAndPadded() {
		// All but the last four digits become X. A digit among the X's, or no X at all as in 1234,
		// reads as not obscured.
		assertEquals("XXXXX6789", Formatter.obscureNumber("123456789"));
		assertTrue(Formatter.isObscured("XXXXX6789"));
		assertFalse(Formatter.isObscured("XX3XX6789"));
		assertFalse(Formatter.isObscured("1234"));
		// The card mask keeps the first four and last four of 16 digits, with 8 x's between. The
		// phone form drops the leading 1 and its dash.
		assertEquals("4111xxxxxxxx1111", Formatter.maskCreditCardNumber("4111111111111111"));
		assertEquals("(555)123-4567", Formatter.formatPhoneString("1-555-123-4567"));
		assertEquals("007", Formatter.padString("7", 3, "0"));
		try {
			// The pad must be a single character; a pad of two throws a RuntimeException.
			Formatter.padString("7", 3, "00");
			fail("a pad of two characters is refused");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void encodesRoundTripAndEscape() {
		assertEquals("hello wörld", Formatter.base16Decode(Formatter.base16Encode("hello wörld")));
		// With the flag set, the newline becomes <br>. urlEncode gives form encoding, a space as +
		// and & as %26. safeScript escapes the quote, drops the carriage return and writes the
		// newline as backslash-n.
		assertEquals("&lt;b&gt;&amp;&quot;<br>x", Formatter.htmlEncode("<b>&\"\nx", true));
		assertEquals("a+b%26c", Formatter.urlEncode("a b&c"));
		assertEquals("ab\\\"c\\n", Formatter.safeScript("ab\"c\r\n"));
		assertEquals("abcd|efgh|ij", Formatter.breakString("abcdefghij", 4, "|"));
	}
}
