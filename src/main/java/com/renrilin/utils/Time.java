/*
 * Gives the program a clock that can be set ahead, and turns dates and durations into text and
 * back. getNowInMillis, getNow and now all add assumedOffset to the system clock, and
 * setAssumedTime alone writes it, so every caller sees one assumed time. Formatting and parsing
 * build a new SimpleDateFormat on each call. Unless a zone is passed, the Calendar methods use the
 * default time zone. The duration methods split milliseconds into units by division and remainder.
 */
package com.renrilin.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The current time, and dates and durations as text.
 */
public class Time {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	/** a month and a year of elapsed time, as 30 and 365 days */
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	/** the format of getTimeString(time) */
	private static final String DEFAULT_TIME_FORMAT = "MM/dd/yy HH:mm:ss.SSS";

	/** the format of a start time of day, e.g. "01:30" */
	private static final String TIME_OF_DAY_FORMAT = "HH:mm";

	/**
	 * The English labels used when getElapsedTimeString is given none; each plural key is the
	 * singular key plus an s.
	 */
	private static final Properties DEFAULT_DURATION_LABELS = new Properties();
	static {
		DEFAULT_DURATION_LABELS.put("<1min", "< 1 minute");
		DEFAULT_DURATION_LABELS.put("min", "minute");
		DEFAULT_DURATION_LABELS.put("mins", "minutes");
		DEFAULT_DURATION_LABELS.put("hr", "hour");
		DEFAULT_DURATION_LABELS.put("hrs", "hours");
		DEFAULT_DURATION_LABELS.put("day", "day");
		DEFAULT_DURATION_LABELS.put("days", "days");
		DEFAULT_DURATION_LABELS.put("mon", "month");
		DEFAULT_DURATION_LABELS.put("mons", "months");
		DEFAULT_DURATION_LABELS.put("yr", "year");
		DEFAULT_DURATION_LABELS.put("yrs", "years");
	}

	/** added to the clock's time while an assumed time is set (the "time" command), else 0 */
	private static volatile long assumedOffset;

	private Time() {
	}

	public static long getNowInMillis() {
		return System.currentTimeMillis() + assumedOffset;
	}

	public static Date getNow() {
		return new Date(getNowInMillis());
	}

	public static LocalDateTime now() {
		return toLocalDateTime(getNowInMillis());
	}

	/**
	 * Assumes it is now the given time, which then runs on with the clock; null goes back to the
	 * clock's time. A time before the clock's is refused: a licence's expiry is read on this time.
	 */
	public static void setAssumedTime(Date assumed) {
		// Compared with the real clock, not the assumed one, so an assumed time may be moved back
		// toward the real clock but never behind it.
		if (assumed != null && assumed.getTime() < System.currentTimeMillis()) {
			throw new IllegalArgumentException("The assumed time may not be before the clock's: " + assumed);
		}
		// The offset is taken once here, so the assumed time then advances with the real clock:
		// set one hour ahead, every later reading is one hour ahead.
		assumedOffset = assumed == null ? 0 : assumed.getTime() - System.currentTimeMillis();
	}

	public static LocalDateTime toLocalDateTime(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}

	public static long dateToMillis(Date date) {
		return date.getTime();
	}

	public static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * Adds amount to the Calendar field (Calendar.YEAR, Calendar.DAY_OF_MONTH, ...) of date.
	 */
	public static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	public static String getTimeString(long time) {
		return getTimeString(new Date(time), DEFAULT_TIME_FORMAT);
	}

	public static String getTimeString(Date date, String format) {
		// A new SimpleDateFormat per call, because an instance keeps state while it formats and
		// must not be shared across threads.
		return new SimpleDateFormat(format).format(date);
	}

	public static String getCurrentTimeString(String format) {
		return getTimeString(new Date(), format);
	}

	/**
	 * Parses value with the SimpleDateFormat pattern; the fields must be in range (e.g. month 13
	 * fails). Text after the parsed part is ignored.
	 */
	public static Date parseDateFromString(String pattern, String value) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient, so out-of-range fields throw ParseException instead of rolling over:
		// "13/01/20" as MM/dd/yy fails rather than becoming January of the next year.
		format.setLenient(false);
		return format.parse(value);
	}

	public static Date getEndOfDayDatePart(Date date, boolean startOfNextDay) {
		return getEndOfDayDatePart(date, startOfNextDay, TimeZone.getDefault());
	}

	/**
	 * The end of the day of date in the time zone: 23:59:59.999, or with startOfNextDay the
	 * following midnight.
	 */
	public static Date getEndOfDayDatePart(Date date, boolean startOfNextDay, TimeZone timeZone) {
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTime(date);
		// Cut to midnight, then a whole day is added and, for the end of day, one millisecond
		// taken off; adding a day stays right on days of 23 or 25 hours.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		if (!startOfNextDay) {
			cal.add(Calendar.MILLISECOND, -1);
		}
		return cal.getTime();
	}

	/**
	 * The first time after from that falls on the time of day ("HH:mm"): today at that time if it
	 * is still to come, else tomorrow at that time.
	 */
	public static Date getFutureDate(String timeOfDay, Date from) throws ParseException {
		Calendar time = Calendar.getInstance();
		// Parsing "HH:mm" gives that time on 1 January 1970; only its hour and minute are copied
		// onto the day of from.
		time.setTime(parseDateFromString(TIME_OF_DAY_FORMAT, timeOfDay));
		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// A time equal to from counts as passed: with "01:30", from 01:00 gives 01:30 that day,
		// while from 01:30 or 02:00 gives 01:30 the next day.
		if (!cal.getTime().after(from)) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return cal.getTime();
	}

	public static String getElapsedTimeString(long millis) {
		return getElapsedTimeString(millis, false);
	}

	public static String getElapsedTimeString(long millis, boolean round) {
		return getElapsedTimeString(millis, round, DEFAULT_DURATION_LABELS);
	}

	/**
	 * A duration for people, e.g. "2 days 3 hours 5 minutes", or with round only its largest unit
	 * rounded to the nearest, e.g. "2 days". Under a minute it is the "<1min" label. The labels
	 * are looked up by "min"/"mins", "hr"/"hrs", "day"/"days", "mon"/"mons", "yr"/"yrs" and "<1min".
	 */
	public static String getElapsedTimeString(long millis, boolean round, Properties labels) {
		// Zero and negative values also give this single label.
		if (millis < MINUTE) {
			return labels.getProperty("<1min");
		}
		long[] units = { YEAR, MONTH, DAY, HOUR, MINUTE };
		String[] names = { "yr", "mon", "day", "hr", "min" };
		StringBuilder sb = new StringBuilder();
		long rest = millis;
		for (int i = 0; i < units.length; i++) {
			// Units larger than what is left are skipped, so zero units are left out: one day and
			// five minutes gives "1 day 5 minutes".
			if (rest < units[i]) {
				continue;
			}
			if (round) {
				// Adding half a unit before the integer division rounds to the nearest: 2 days 13
				// hours gives "3 days", and 2 days 11 hours gives "2 days".
				long n = (rest + units[i] / 2) / units[i];
				return n + " " + labels.getProperty(n == 1 ? names[i] : names[i] + "s");
			}
			// Seconds are never shown: 1 day 1 hour 1 minute 1 second gives "1 day 1 hour 1
			// minute".
			long n = rest / units[i];
			rest -= n * units[i];
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(n).append(' ').append(labels.getProperty(n == 1 ? names[i] : names[i] + "s"));
		}
		return sb.toString();
	}

	/**
	 * A short duration for logs: "350ms", "12.345s", "5m 3s", "2h 5m".
	 */
	public static String getLoggingElapsedTimeShortString(long millis) {
		if (millis < SECOND) {
			return millis + "ms";
		} else if (millis < MINUTE) {
			// The three-digit padding keeps the fraction right: 12045 ms gives "12.045s", not
			// "12.45s".
			return String.format("%d.%03ds", millis / SECOND, millis % SECOND);
		} else if (millis < HOUR) {
			return (millis / MINUTE) + "m " + (millis % MINUTE) / SECOND + "s";
		}
		return (millis / HOUR) + "h " + (millis % HOUR) / MINUTE + "m";
	}

	/**
	 * A full duration for logs, every unit from the largest down to the milliseconds, e.g.
	 * "1h 2m 3s 45ms" or "3s 45ms".
	 */
	public static String getLoggingElapsedTimeLongString(long millis) {
		StringBuilder sb = new StringBuilder();
		// Each later unit is the remainder below the next larger one, and once a larger unit is
		// shown the smaller ones follow even at zero: 3600045 ms gives "1h 0m 0s 45ms".
		if (millis >= DAY) {
			sb.append(millis / DAY).append("d ");
		}
		if (millis >= HOUR) {
			sb.append((millis % DAY) / HOUR).append("h ");
		}
		if (millis >= MINUTE) {
			sb.append((millis % HOUR) / MINUTE).append("m ");
		}
		if (millis >= SECOND) {
			sb.append((millis % MINUTE) / SECOND).append("s ");
		}
		return sb.append(millis % SECOND).append("ms").toString();
	}

	/**
	 * A duration as hours:minutes:seconds.millis, e.g. "01:02:03.045" (the hours may exceed 24).
	 */
	public static String getLoggingElapsedTimeMachineReadable(long millis) {
		// The hours are not reduced to a day, so 26 hours gives "26:00:00.000".
		return String.format("%02d:%02d:%02d.%03d", millis / HOUR, (millis % HOUR) / MINUTE, (millis % MINUTE) / SECOND,
				millis % SECOND);
	}
}
