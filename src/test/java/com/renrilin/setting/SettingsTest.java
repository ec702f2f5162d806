/*
 * Checks two setting types. TimeSetting turns a stored number in one time unit into another unit
 * and falls back to a default. PatternListSetting parses a JSON object of regular-expression
 * lists, keyed by operating system, into an OsPatternList. Bad input in either throws
 * SettingsValidationException, whose message starts with the setting's name and the refused value.
 */
package com.renrilin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;

public class SettingsTest {

	@Test
	public void timeSettingsConvertFromTheStoredUnitAndFallBackToTheDefault() {
		// The value is stored in minutes and returned in milliseconds. The default 5 becomes 5 ×
		// 60000 = 300000, and "2" becomes 120000. A null stored value gives the default, and
		// toTimeUnit(SECONDS) turns the default into 300.
		TimeSetting delay = new TimeSetting("delay", TimeUnit.MINUTES, TimeUnit.MILLISECONDS, 5);
		assertEquals(Long.valueOf(300_000), delay.getDefaultValue());
		assertEquals(Long.valueOf(120_000), delay.getValue("2"));
		assertEquals(Long.valueOf(300_000), delay.getValue(null));
		assertEquals(Long.valueOf(300), delay.toTimeUnit(TimeUnit.SECONDS).getDefaultValue());
		try {
			delay.getValue("soon");
			fail("not a number");
		} catch (SettingsValidationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Setting delay has no long value soon"));
		}
	}

	@Test
	public void patternListSettingsReadThePatternsOfEachSystem() {
		PatternListSetting excludes = new PatternListSetting("excludes");
		// The Java literal .*\\\\.o is the JSON text .*\\.o, which decodes to the regex .*\.o. The
		// "all" list is what the call with no system returns. A system with no entry gives an
		// empty list.
		OsPatternList list = excludes.parseValue("{\"windows\":[\"C:/tmp/.*\"],\"linux\":[\".*\\\\.o\"],\"all\":[\".*\\\\.bak\"]}");
		assertEquals(List.of("C:/tmp/.*"), list.getPatternStrings(Os.Windows));
		assertEquals(List.of(".*\\.o"), list.getPatternStrings(Os.Linux));
		assertEquals(List.of(), list.getPatternStrings(Os.Macintosh));
		assertEquals(List.of(".*\\.bak"), list.getPatternStrings());
		try {
			excludes.parseValue("[not json");
			fail("invalid");
		} catch (SettingsValidationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Setting excludes unable to parse patternlist value [not json"));
		}
	}
}
