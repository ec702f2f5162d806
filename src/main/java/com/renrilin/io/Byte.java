/*
 * Static helpers: fromBoolean writes 1 or 0, toBoolean reads any nonzero byte as true, and the
 * format methods turn counts into text through Formatter.
 */
package com.renrilin.io;

import com.renrilin.utils.Formatter;

/**
 * Byte helpers: a boolean stored as one byte, and byte counts written for people.
 */
public class Byte {

	/**
	 * How sizes are counted: Decimal uses 1000 bytes to the kilobyte.
	 */
	public enum Type {
		Decimal
	}

	public static byte fromBoolean(boolean value) {
		return value ? (byte) 1 : (byte) 0;
	}

	public static boolean toBoolean(byte value) {
		return value != 0;
	}

	/**
	 * The size in the largest unit that fits, such as "1.5 MB".
	 */
	public static String formatSmartly(long bytes) {
		return Formatter.getFileSizeString(bytes);
	}

	/**
	 * The number of bytes in kilobytes, such as "12.5 KB".
	 */
	public static String formatInKB(double bytes) {
		// Divides by 1024 before formatting, so 12,800 bytes gives 12.5 in Formatter's decimal
		// pattern, then KB.
		return Formatter.FILE_SIZE_DECIMAL_FORMAT.format(bytes / 1024) + " KB";
	}
}
