/*
 * Static helpers turn dates, durations, cent amounts, byte counts and strings into display text.
 * There are also helpers for escaping, masking, padding and path slashes. The methods keep no
 * state apart from the shared base16 encoder and decimal format. Many overloads only normalise
 * their input and delegate to a sibling or to Time. Null handling differs from method to method:
 * some return null or an empty string, and others need a non-null argument.
 */
package com.renrilin.utils;

import com.google.common.io.BaseEncoding;
import com.renrilin.exception.DebugRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings({ "deprecation", "nls", "unchecked", "rawtypes" })
public class Formatter {

	public static final String FORMAT_KEY = "format";
	public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
	// One decimal place with no grouping, shared by the byte-size formatters.
	public static final DecimalFormat FILE_SIZE_DECIMAL_FORMAT = new DecimalFormat("0.0");
	// Guava's standard base16 encoding, which writes uppercase hex digits, two per byte.
	private static BaseEncoding base16 = BaseEncoding.base16();

	/**
	 * Formats a date for the default locale as a short date string
	 * 
	 * @param date
	 * @return
	 */
	public static String getShortLocalDateString(Date date) {
		return getShortLocalDateString(date, null);
	}

	/**
	 * Formats a date for the default locale as a short date string
	 * 
	 * @param date
	 * @param defaultDate
	 * @return
	 */
	public static String getShortLocalDateString(Date date, String defaultDate) {
		// Uses the default locale and time zone through DateFormat.getDateInstance.
		return date == null ? defaultDate : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Returns as ISO date string from a Date object
	 *  
	 * @param date
	 * @return
	 */
	public static String getIsoDateString(Date date) {
		return getIsoDateString(date, null);
	}

	/**
	 * Returns as ISO date string from a Date object
	 * 
	 * @param date
	 * @param defaultDate
	 * @return
	 */
	public static String getIsoDateString(Date date, String defaultDate) {
		return date == null ? defaultDate : getDateString(date, "yyyy-MM-dd");
	}

	/**
	 * Returns the date formatted as MM/dd/yyyy by default
	 * 
	 * @param date
	 * @return
	 */
	public static String getDateString(Date date) {
		return date != null ? getDateString(date.getTime(), DEFAULT_DATE_FORMAT) : null;
	}

	/**
	 * Returns a date formatted as the format param passed in
	 * 
	 * @param date
	 * @param format
	 * @return
	 */
	public static String getDateString(Date date, String format) {
		return date != null ? getDateString(date.getTime(), format) : null;
	}

	/**
	 * Returns a date string based on given millis and format
	 * 
	 * @param timeMs
	 * @return
	 */
	public static String getDateString(long timeMs, String format) {
		return Time.getTimeString(new Date(timeMs), format);
	}

	/**
	 * Formats hour minute milliseconds in format HH:MM
	 * 
	 * @param hmMs
	 * @return
	 */
	public static String getHourMinuteString(int hmMs) {
		return getHourMinuteString((long) hmMs);
	}

	/**
	 * Formats hour minute milliseconds in format HH:MM
	 * 
	 * @param hmMs
	 * @return
	 */
	public static String getHourMinuteString(long hmMs) {
		// Keeps whole minutes only: leftover seconds are dropped and hours are not wrapped at 24,
		// so 5,400,000 ms gives "01:30" and 90,000,000 ms gives "25:00".
		long totalMin = hmMs / 60000;
		long numHours = totalMin / 60;
		long numMinutes = totalMin % 60;
		DecimalFormat dc = new DecimalFormat("00");
		return dc.format(numHours) + ":" + dc.format(numMinutes);
	}

	/**
	 * Returns the raw timezone offset in milliseconds, based on the timezone ID provided 
	 * 
	 * @param timeZoneString
	 * @return
	 */
	public int getTimeZoneOffset(String timeZoneString) {
		// TimeZone.getTimeZone falls back to GMT for an unknown ID, which gives 0. The raw offset
		// ignores daylight saving.
		return TimeZone.getTimeZone(timeZoneString).getRawOffset();
	}

	/**
	 * Divides num by 100 and formats the result with the number format provided  
	 * 
	 * @param num
	 * @param format
	 * @return
	 */
	public static String getNumberString(long num, String format) {
		// 12345 with "0.00" gives "123.45".
		double dnum = num / 100.0D;
		DecimalFormat df = new DecimalFormat(format);
		return df.format(dnum);
	}

	public static String getNumberString(Integer num, String format) {
		if (num == null) {
			// A null amount gives an empty string instead of an exception.
			return "";
		}
		return getNumberString(num.intValue(), format);
	}

	public static String getNumberString(int num, String format) {
		double dnum = num / 100.0D;
		DecimalFormat df = new DecimalFormat(format);
		return df.format(dnum);
	}

	public static String getNumberString(double num, String format) {
		// Unlike the integer overloads, this one does not divide the value by 100.
		DecimalFormat df = new DecimalFormat(format);
		return df.format(num);
	}

	public static String getTruncatedPriceString(Double num) {
		DecimalFormat df = new DecimalFormat("0.00");
		// num must be non-null because it is unboxed. 5.0 gives "5.00" and then "5", while 5.5
		// stays "5.50".
		String price = df.format(num.doubleValue());
		if (price.substring(price.length() - ".00".length()).equals(".00")) {
			price = price.substring(0, price.length() - ".00".length());
		}
		return price;
	}

	/**
	 * Returns a price string based on cents currency value
	 *
	 * Ex: 500 = 5.00
	 * 
	 * @param amount
	 * @return
	 */
	public static String getPriceString(int amount) {
		DecimalFormat df = new DecimalFormat("#,##0.00");
		// Grouped with commas and kept to two decimals: 123456 gives "1,234.56".
		return df.format(amount / 100.0D);
	}

	/**
	 * Returns a price string based on cents currency value, truncating decimals
	 * 
	 * Ex: 500 = 5
	 * 
	 * @param amount
	 * @return
	 */
	public static String getTruncatedPriceString(int amount) {
		String tgt = getPriceString(amount);
		if (tgt.endsWith(".00")) {
			tgt = tgt.substring(0, tgt.length() - ".00".length());
		}
		return tgt;
	}

	/**
	 * Given a string formats it as (nnn)nnn-nnnn
	 */
	public static String formatPhoneString(String phone) {
		if (phone == null) {
			return null;
		}
		// Strips every non-digit, then one leading 0 or 1: "1-555-123-4567" becomes "5551234567"
		// and then "(555)123-4567". Any other digit count returns the input unchanged.
		String digits = phone.replaceAll("\\D", "").replaceAll("^[01]", "");
		if (digits.length() == 10) {
			return "(" + digits.substring(0, 3) + ")" + digits.substring(3, 6) + "-" + digits.substring(6, 10);
		}
		return phone;
	}

	/**
	 * Returns a human readable string DDDhrMMmin or SSsec given the millis SS and DDD are longs
	 * 
	 * @param millis
	 * @return
	 */
	public static String getDurationString(long millis) {
		// Each branch picks the largest pair of units and truncates the smaller units: 61,000
		// gives "1min 1sec" and 3,700,000 gives "1hr 1min".
		if (millis < 1000L) {
			return millis + "ms";
		}
		else if (millis < 60000L) {
			return (millis / 1000) + "sec ";
		}
		else {
			long seconds = millis / 1000L;
			if (seconds < 3600) {
				return (seconds / 60) + "min " + (seconds % 60) + "sec";
			}
			else {
				long totalMin = millis / 60000L;
				return (totalMin / 60) + "hr " + (totalMin % 60) + "min";
			}
		}
	}

	/**
	 * Formats time in seconds to a string
	 * 
	 * @param timeInSeconds
	 *            the time in seconds
	 * @return String with the following format (leading zero precedes each single digit part):
	 *         < 60 0:SS
	 *         < 3600 MM:SS
	 *         otherwise HH:MM:SS
	 *         E.g. 0:05, 01:05, 02:25, 01:02:10
	 */
	public static String getAudioTimeString(long timeInSeconds) {

		if (timeInSeconds < 60) {
			// 5 gives "0:05", 65 gives "01:05" and 3665 gives "01:01:05".
			return "0:" + padTime(timeInSeconds);
		}
		else if (timeInSeconds < 3600) {
			long min = timeInSeconds / 60;
			long seconds = timeInSeconds - (min * 60);
			return padTime(min) + ":" + padTime(seconds);
		}
		else {
			long hours = timeInSeconds / 3600;
			timeInSeconds -= hours * 3600;
			long min = timeInSeconds > 0 ? timeInSeconds / 60 : 0;
			long seconds = timeInSeconds > 0 ? timeInSeconds - (min * 60) : 0;
			return padTime(hours) + ":" + padTime(min) + ":" + padTime(seconds);
		}
	}

	private static String padTime(long time) {
		// Pads only to two digits; values of 10 or more are printed as they are.
		return time < 10 ? "0" + time : "" + time;
	}

	/**
	 * Returns a string representing the duration of time based on the provided millis.
	 * 
	 * @param millis
	 *            the duration
	 * @param round
	 * @return
	 */
	public static String getElapsedTimeString(long millis, boolean round) {
		return Time.getElapsedTimeString(millis, round);
	}

	/**
	 * Returns a string indicating the amount of time provided by millis. 
	 * 
	 * @param millis
	 * @return
	 */
	public static String getElapsedTimeString(long millis) {
		return Time.getElapsedTimeString(millis);
	}

	/**
	 * The size in the biggest unit that fits, counting in thousands for Byte.Type.Decimal, such as "1.5 MB";
	 * withBytes adds the exact count, such as "1.5 MB (1500000 bytes)".
	 */
	public static String getSizeString(long bytes, com.renrilin.io.Byte.Type type, boolean withBytes) {
		String[] units = { "bytes", "KB", "MB", "GB", "TB", "PB" };
		double size = bytes;
		int unit = 0;
		// Divides by 1000 until the value is under 1000 or the units run out, so 1,500,000 ends at
		// 1.5 in MB. Math.abs lets negative counts scale as well.
		while (Math.abs(size) >= 1000 && unit < units.length - 1) {
			size /= 1000;
			unit++;
		}
		// Counts under 1000 are printed exactly, with no decimal. withBytes adds the exact count
		// only when a larger unit was chosen.
		String text = (unit == 0 ? String.valueOf(bytes) : FILE_SIZE_DECIMAL_FORMAT.format(size)) + " " + units[unit];
		return withBytes && unit > 0 ? text + " (" + bytes + " bytes)" : text;
	}

	/**
	 * A count of bytes as bits in the biggest unit of 1000 that fits, such as "1.5 Mb" (a rate's caller adds "ps").
	 */
	public static String getFileSizeStringAsBits(long bytes) {
		String[] units = { "b", "Kb", "Mb", "Gb", "Tb" };
		// Multiplied by 8 in floating point before scaling, so 1500 bytes is 12000 bits and prints
		// "12.0 Kb". Small values keep one decimal too, as in "800.0 b".
		double size = bytes * 8.0;
		int unit = 0;
		while (Math.abs(size) >= 1000 && unit < units.length - 1) {
			size /= 1000;
			unit++;
		}
		return FILE_SIZE_DECIMAL_FORMAT.format(size) + " " + units[unit];
	}

	/**
	 * Converts the number of bytes to an easily readable string of the biggest usable suffix,
	 * or returns defaultValue if bytes is null
	 * ie: 1024 = 1 KB or 1024 * 1024 = 1 MB
	 * 
	 * @param bytes
	 * @return
	 */
	public static String getFileSizeString(Long bytes, String defaultValue) {
		if (bytes == null) {
			return defaultValue;
		}

		// Only null maps to defaultValue; zero and negative counts still become "0 MB".
		return getFileSizeString(bytes);
	}

	/**
	 * Converts the number of bytes to an easily readable string of the biggest usable suffix
	 * ie: 1024 = 1 KB or 1024 * 1024 = 1 MB
	 * 
	 * @param bytes
	 * @return
	 */
	public static String getFileSizeString(Long bytes) {
		if (bytes == null) {
			// Null, zero and negative counts all read "0 MB".
			return "0 MB";
		}

		double size = bytes.longValue();
		if (bytes < 0) {
			return "0 MB";
		}
		else if (bytes == 0) {
			return "0 MB";
		}
		else if (bytes >= 1125899906842624L) {
			size = size / 1.125899906842624E15;
			return FILE_SIZE_DECIMAL_FORMAT.format(size) + " PB";
		}
		else if (bytes >= 1099511627776L) {
			size = size / 1.099511627776E12;
			return FILE_SIZE_DECIMAL_FORMAT.format(size) + " TB";
		}
		else if (bytes >= 1073741824L) {
			size = size / 1.073741824E09;
			return FILE_SIZE_DECIMAL_FORMAT.format(size) + " GB";
		}
		else if (bytes >= 1048576L) {
			size = size / 1.048576E06;
			return FILE_SIZE_DECIMAL_FORMAT.format(size) + " MB";
		}
		else if (bytes >= 1024L) {
			size = size / 1024.0;
			return FILE_SIZE_DECIMAL_FORMAT.format(size) + " KB";
		}
		// Under 1024 the exact count is shown with a plural unit: 1 gives "1 Byte" and 512 gives
		// "512 Bytes".
		return String.valueOf((int) size) + " " + plural("Byte", (int) size);
	}

	/**
	 * Swap " with \" and swap newline with \n, dropping carriage returns
	 *  
	 * @param str
	 * @return
	 */
	public static String safeScript(String str) {
		// str must be non-null. Quotes are escaped first, and each newline becomes the two
		// characters backslash and n.
		str = str.replaceAll("\"", "\\\\\"");
		str = str.replaceAll("\n", "\\\\n");
		str = str.replaceAll("\r", "");
		return str;
	}

	/**
	 * Gives the UTF-8 encoded string for the incoming string which may contain
	 * characters (e.g. spaces) which aren't legal in url strings.
	 * 
	 * @param str
	 * @return
	 */
	public static String urlEncode(String str) {
		if (str == null) {
			return "";
		}
		String result = null;
		// Every Java platform has to support UTF-8, so the catch branch is not expected to run.
		try {
			// Unlike javascript's escape(), which encodes spaces as %20, URLEncoder gives the plus sign.
			result = URLEncoder.encode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
		}

		return result;
	}

	/**
	 * Encodes common HTML symbols
	 * 
	 * @param str
	 * @return
	 */
	public static String htmlEncode(String str) {
		if (str == null) {
			return "";
		}
		return HTMLEncoder.encode(str);
	}

	/**
	 * Encodes common HTML symbols
	 * 
	 * @param str
	 * @return
	 */
	public static String htmlEncode(String str, boolean replaceNewLines) {
		if (str == null) {
			return "";
		}
		return HTMLEncoder.encode(str, replaceNewLines);
	}

	/**
	 * Keeps the last len characters of a string and puts ellipsis at the start if the string is longer
	 * than len
	 *
	 * @param str
	 * @param len
	 */
	public static String leftTrim(String str, int len) {
		if (str == null) {
			return "";
		}
		// "abcdef" with len 3 gives "...def", so a trimmed result is len + 3 characters long.
		return (str.length() > len ? "..." + str.substring(str.length() - len) : str);
	}

	/**
	 * Trims a string at the length provided and puts ellipsis at the end if the string is longer
	 * than len
	 * 
	 * @param str
	 * @param len
	 * @return
	 */
	public static String rightTrim(String str, int len) {
		if (str == null) {
			return "";
		}
		// indexOf searches from len, so any space it finds is at len or later, and idx ends up as
		// len whenever the string is longer. "PRO Server name that is very long" with 20 gives
		// "PRO Server name that...".
		int idx = str.indexOf(" ", len);
		if (idx < 0 || idx > len) {
			idx = len;
		}
		if (idx < 0) {
			idx = 0;
		}
		return (str.length() > len ? str.substring(0, idx) + "..." : str);
	}

	/**
	 * Pads the string with spaces on the left up to len characters
	 */
	public static String padLeft(String str, int len) {
		// Longer strings are not cut, and String.format prints a null str as "null".
		return String.format("%" + len + "s", str);
	}

	/**
	 * Pads the string with spaces on the right up to len characters
	 */
	public static String padRight(String str, int len) {
		return String.format("%-" + len + "s", str);
	}

	/**
	 * Encodes the string's bytes as base16
	 * 
	 */
	public static String base16Encode(String str) {
		// The bytes come from the platform default charset, so base16Decode has to run with the
		// same charset to get the original string back.
		return (null != str ? base16.encode(str.getBytes()) : null);
	}

	/**
	 * Decodes a base16 string
	 * @param str
	 * @return
	 */
	public static String base16Decode(String str) {
		// Guava rejects input that is not valid base16 with an IllegalArgumentException.
		return new String(base16.decode(str));
	}

	/**
	 * Replaces spaces in str with &amp;nbsp;
	 * 
	 * @param str
	 * @return
	 */
	public String createNoBreakString(String str) {
		// This is an instance method, unlike most helpers here, so it needs a Formatter object.
		if (str == null) {
			return "";
		}
		char[] chars = str.toCharArray();
		StringBuffer buffer = new StringBuffer(str.length());

		for (char element : chars) {
			switch (element) {
				case ' ':
					buffer.append("&nbsp;");
					break;
				default:
					buffer.append(element);
			}
		}
		return buffer.toString();
	}

	/**
	 * Outputs a masked version of the credit card number, effectively
	 * an xed out credit card number but with the first four and last four digits
	 * still visible.
	 * 
	 * @param ccn Credit card number 
	 * @return The credit card number with all but the first four and last four digits replaced with x.
	 */
	public static String maskCreditCardNumber(String ccn) {
		// ccn must be non-null. The method counts characters, not digits: a 16-character number
		// shows 4 characters, 8 x's and 4 characters, and 8 or fewer characters come back
		// unchanged.
		int len = ccn.length();
		if (len > 8) {
			int maskLen = len - 8;
			return ccn.substring(0, 4) + repeatChar('x', maskLen) + ccn.substring(len - 4);
		}
		else {
			return ccn;
		}

	}

	public static List order(Collection c) {
		return order(c, null);
	}

	public static List order(Collection c, Comparator comparator) {
		// Always returns a new list, so the input collection is never reordered. A null comparator
		// sorts by natural order.
		if (c == null) {
			return new ArrayList<Object>();
		}
		List sortedList = new ArrayList<Object>(c);
		Collections.sort(sortedList, comparator);
		return sortedList;
	}

	private static String repeatChar(char c, int num) {
		StringBuffer buf = new StringBuffer(num);
		for (int i = 0; i < num; i++) {
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Obscure a numeric string.  Replaces all but the last 4 chars with X
	 * and if less than 5 chars long, shows all numbers, so this isn't acceptable to use with short
	 * codes, just longer codes.  Used to hide account numbers, serial numbers, etc
	 * @param src
	 * @return The obscured string or an empty string if null or empty string passed in.
	 */
	public static String obscureNumber(String src) {
		String obscured = "";
		if (src == null) {
			return obscured;
		}
		if (src.length() <= 4) {
			obscured = src;
		}
		else {
			String tmp1 = src.substring(0, src.length() - 4);
			String tmp2 = src.substring(src.length() - 4);
			// Every character of the prefix becomes X, not only digits: "123456789" gives
			// "XXXXX6789".
			obscured = tmp1.replaceAll(".", "X");
			obscured = obscured + tmp2;
		}
		return obscured;
	}

	/**
	 * See if string is already obscured by determining if all but its last 4 chars are X and it is more than
	 * 4 chars long.  Returns false if string is null, empty, or < 5 chars long.
	 * 
	 * @param src The string to check
	 */
	public static boolean isObscured(String src) {
		boolean obscured = false;
		if (src == null || "".equals(src) || src.length() <= 4) {
			return obscured;
		}
		String tmp = src.substring(0, src.length() - 4);
		// Becomes true only when the loop reaches the last prefix character with no mismatch:
		// "XX1234" is true and "X11234" is false.
		for (int i = 0; i < tmp.length(); i++) {
			if (tmp.charAt(i) != 'X') {
				obscured = false;
				break;
			}
			if (i == tmp.length() - 1) {
				obscured = true;
			}
		}
		return obscured;
	}

	/**
	 * If num == 1 return str else return str + "s"
	 *   
	 * @param str
	 * @param num
	 * @return
	 */
	public static String plural(String str, long num) {
		if (str != null) {
			// Any count other than 1, including 0 and negatives, takes the plural: plural("Byte",
			// 0) is "Bytes".
			if (num == 1) {
				return str;
			}
			else {
				return str + "s";
			}
		}
		else {
			return str;
		}
	}

	/**
	 * Using the passed in List build a delineated string with item.toString()
	 *  
	 * @param objects
	 * @param delimeter
	 * @return
	 */
	public static String buildDelineatedList(List objects, String delimeter) {
		// objects must be non-null here, while the array overload accepts null.
		return buildDelineatedString(objects.toArray(), delimeter);
	}

	/**
	 * Using the passed in Object[] build a delineated string with item.toString()
	 *  
	 * @param objects
	 * @param delimeter
	 * @return
	 */
	public static String buildDelineatedString(Object[] objects, String delimeter) {
		if (objects != null && objects.length > 0) {
			StringBuffer buffer = new StringBuffer();
			String prefix = "";
			// The delimiter goes only between items, and null elements are written as "null": {a,
			// null, b} with "," gives "a,null,b".
			for (Object element : objects) {
				if (element == null) {
					buffer.append(prefix + element);
				}
				else {
					buffer.append(prefix + element.toString());
				}
				prefix = delimeter;
			}
			return buffer.toString();
		}
		else {
			return "";
		}
	}

	/**
	 * Using the passed in Object[] build a comma delineated string with item.toString()
	 *  
	 * @param objects
	 * @return
	 */
	public static String buildCommaDelineatedString(Object[] objects) {
		return buildDelineatedString(objects, ",");
	}

	/**
	 *  This method places line breaks at a set length so that the browser 
	 *  is forced to break text when it reaches this length.
	 * 
	 * @param src
	 * @param lineLength
	 * @param lineBreak
	 * @return
	 */
	public static String breakString(String src, int lineLength, String lineBreak) {
		if (src == null) {
			return src;
		}
		StringBuilder sb = new StringBuilder(src.length());

		int startPos = 0;
		int endPos = startPos + lineLength;
		boolean breakTheLine = false;
		// lineLength must be at least 1, since each pass advances startPos by that amount.
		// "abcdefg" with 3 and "|" gives "abc|def|g".
		while (startPos < src.length()) {
			// We don't break the first line, so we need to pad all others.
			if (breakTheLine) {
				sb.append(lineBreak);
			}
			if (endPos <= src.length()) {
				sb.append(src.substring(startPos, endPos));
			}
			else {
				// We ran off the end of the string, this is not a mistake.
				if (startPos < src.length()) {
					sb.append(src.substring(startPos));
				}
				else {
					throw new DebugRuntimeException("breakString algorithm has failed. startPos is greater than src length.",
							new Object[] { "src=" + src, "lineLength=" + lineLength, "lineBreak=" + lineBreak, "startPos="
									+ startPos, "endPos=" + endPos });
				}
			}
			startPos = endPos;
			endPos = startPos + lineLength;
			breakTheLine = true;

		}
		return sb.toString();
	}

	/**
	 * Handy utility method for padding strings of all sorts.
	 * This is really important for displaying numbers properly.
	 * Given a value, front pad with padCharacter to length fieldWidth.
	 * 
	 * @param value
	 * @param fieldWidth
	 * @return Padded String
	 */
	public static String padString(String value, int fieldWidth, String padCharacter) {
		// An empty padCharacter passes this check and adds nothing.
		if (padCharacter == null || padCharacter.length() > 1) {
			throw new RuntimeException("Cannot pad a string with a null character or one that is too long. Provided character="
					+ padCharacter);
		}
		else {
			if (value == null) {
				value = "";
			}
			StringBuffer paddedString = new StringBuffer(fieldWidth);
			// "42" with width 5 and "0" gives "00042"; a null value counts as empty.
			for (int i = 0; i < fieldWidth - value.length(); i++) {
				paddedString.append(padCharacter);
			}
			paddedString.append(value);

			// A value longer than fieldWidth makes the result too long and ends in this exception,
			// so callers have to keep value within the width.
			if (paddedString.length() > fieldWidth) {
				throw new DebugRuntimeException("Padding algorithm has failed.", new Object[] { "value=" + value, "fieldWidth="
						+ fieldWidth, "padCharacter=" + padCharacter });
			}
			return paddedString.toString();
		}
	}

	/**
	 * Pads value with padCharacter to length fieldWidth, in front when front is true, else behind.
	 */
	public static String padString(String value, int fieldWidth, char padCharacter, boolean front) {
		String padded = padString(value, fieldWidth, String.valueOf(padCharacter));
		int padLen = padded.length() - (value == null ? 0 : value.length());
		// To pad behind, the leading padding is moved to the end: "42", 5 and '0' give "00042",
		// then padLen 3 and "42000".
		return front ? padded : padded.substring(padLen) + padded.substring(0, padLen);
	}

	/** 
	 * Removes leading slashes from string.
	 * 
	 * @param src
	 */
	public static String removeLeadingSlashes(String src) {
		if (src == null) {
			return src;
		}
		// Any leading run of forward or back slashes is removed in one step: "//a/" gives "a/".
		String result = src.replaceFirst("^[\\/\\\\]+", "");
		return result;
	}

	/** 
	 * Removes trailing slashes from string.
	 * 
	 * @param src
	 */
	public static String removeTrailingSlashes(String src) {
		if (src == null) {
			return src;
		}
		String result = src.replaceFirst("[\\/\\\\]+$", "");
		return result;
	}

	/** 
	 * Translates backslashes into forward slashes in the string.
	 * 
	 * @param src
	 */
	public static String translateBackslashesToForwardSlashes(String src) {
		if (src == null) {
			return src;
		}
		src = src.replaceAll("\\\\", "/");
		return src;
	}

	/** 
	 * Converts escaped spaces ("\ ") to spaces (" ") in the string.
	 * 
	 * @param src
	 */
	public static String pruneSpaceEscapes(String src) {
		if (src == null) {
			return src;
		}
		// Reverses escapeSpaces: a backslash followed by a space becomes a plain space.
		src = src.replaceAll("\\\\ ", " ");
		return src;
	}

	/** 
	 * Converts spaces (" ") to escaped spaces ("\ ") in the string.
	 * 
	 * @param src
	 */
	public static String escapeSpaces(String src) {
		if (src == null) {
			return src;
		}
		src = src.replaceAll(" ", "\\\\ ");
		return src;
	}

	public static void main(String[] args) {
		// Prints rightTrim results for two long names cut at 20 characters.
		System.out.println(rightTrim("PRO Server name that is very long", 20));
		System.out.println(rightTrim("Joe's really very long computer name", 20));
	}

	private static void testPlural(String str, int num) {
		System.out.println("str=" + str + ", num=" + num + ", result=" + plural(str, num));
	}
}
