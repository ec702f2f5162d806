/*
 * Checks that a usage count of files or bytes is not negative.
 */
package com.renrilin.backup.util;

/**
 * Tells whether a backup usage statistic (a count of files or bytes) can be true: counts are never negative.
 */
public final class BackupUsageStatValidator {

	/**
	 * Private, so the class is used only through its static checks.
	 */
	private BackupUsageStatValidator() {
	}

	public static boolean isValidNumFiles(long numFiles) {
		return numFiles >= 0;
	}

	public static boolean isValidNumBytes(long numBytes) {
		return numBytes >= 0;
	}
}
