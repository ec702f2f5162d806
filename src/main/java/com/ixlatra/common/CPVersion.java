/*
 * Holds the running program's version as an epoch-millisecond timestamp, along with the oldest
 * peer version it accepts, and formats such timestamps as GMT dates. Both values start from
 * constants in Release. version can be replaced at run time, and every method that reports or
 * compares reads the current value, so a later setVersion changes asString, checkVersions and main
 * alike. One shared SimpleDateFormat is given its zone and pattern again on each call, and main
 * writes the version data to a properties file for build scripts.
 */
package com.ixlatra.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class CPVersion {

	/**
	 * The trailing Z prints the zone offset, which is always +0000 here since formatting is done
	 * in GMT.
	 */
	public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";
	public static final String DISPLAY_FORMAT = "M.d.yyyy";

	private static final long VERSION_TIMESTAMP = Release.V353;
	private static final long MIN_VER_TIMESTAMP = Release.V303;

	/**
	 * Current version; can be overridden with setVersion.
	 */
	private static long version = VERSION_TIMESTAMP;
	/**
	 * The lowest remote version that checkVersions accepts.
	 */
	private static long minimumVersion = MIN_VER_TIMESTAMP;

	public static long getVersion() {
		return version;
	}

	public static long getMinimumVersion() {
		return minimumVersion;
	}

	/**
	 * BUILD_NUMBER as a number; 0 when it is not one.
	 */
	public static long getBuildNumberAsLong() {
		long buildNumber;
		try {
			// With the constant "5609" this yields 5609.
			buildNumber = Long.parseLong(BUILD_NUMBER);
		} catch (NumberFormatException nfe) {
			buildNumber = 0L;
		}
		return buildNumber;
	}

	public static void setVersion(final long version) {
		CPVersion.version = version;
	}

	/**
	 * True when this computer and a remote peer (the authority or another computer) can talk: our version is at
	 * least the remote's minimum, and the remote's version at least our minimum. Else the older side must be patched.
	 */
	public static boolean checkVersions(final long remoteGuid, final long remoteMinimumVersion, final long remoteVersion) {
		// Example: with version V353 and minimum V303, a remote with minimum V321 and version V340
		// passes both tests; a remote at version V301 fails the second, since V301 < V303.
		return version >= remoteMinimumVersion && remoteVersion >= minimumVersion;
	}

	/**
	 * Release version timestamps.
	 */
	public interface Release {
		final long M20 = 1231130849047L;
		final long M21 = 1231227744094L;
		final long M22_R02 = 1244688987125L;
		final long M24 = 1268066820719L;
		final long V301 = 1296150374530L;
		final long V303 = 1300223300091L;
		final long V321 = 1332824401321L;

		final long V330 = 1341810000330L;

		final long V340 = 1349845200340L;

		final long V352 = 1360908000352L;

		final long V353 = 1364274000353L;
	}

	public static final Pattern PATTERN_NUMERIC_VERSION = Pattern.compile("\\d+");
	private static final String PRODUCT_VERSION = "3.5.3";
	private static final String BUILD_NUMBER = "5609";
	private static final SimpleDateFormat sdf = new SimpleDateFormat();
	private static final TimeZone gmt = TimeZone.getTimeZone("GMT");

	public static String asString() {
		// The result is the product version followed by the numeric version and its FORMAT date in
		// parentheses, e.g. 3.5.3 - <millis> (<date>).
		return PRODUCT_VERSION + " - " + asString(getVersion());
	}

	public static String asString(final long lVersion) {
		return lVersion + " (" + getVersionAsString(lVersion, FORMAT) + ")";
	}

	/**
	 * Get the version as a string. Format must be acceptable by SimpleDateFormat.
	 * 
	 * @param format
	 */
	public static String getVersionAsString(final String format) {
		return getVersionAsString(getVersion(), format);
	}

	/**
	 * Get the version as a string. Format must be acceptable by SimpleDateFormat.
	 * 
	 * @param lVersion
	 * @param format
	 */
	public static String getVersionAsString(final long lVersion, final String format) {
		// The zone and pattern are set on every call because the formatter is shared static state,
		// and it would otherwise keep the previous caller's pattern.
		sdf.setTimeZone(gmt);
		sdf.applyPattern(format);
		// The long is read as milliseconds since the epoch, so each Release constant renders as a
		// calendar date and time.
		final String result = sdf.format(new Date(lVersion)).toString();
		return result;
	}

	/**
	 * Get the version as a string for use by the UI - short and sweet.
	 * 
	 * @param lVersion
	 */
	@Deprecated
	public static String getVersionAsDisplayString(final long lVersion) {
		return getVersionAsString(lVersion, DISPLAY_FORMAT);
	}

	public static String getProductVersion() {
		return PRODUCT_VERSION;
	}

	/**
	 * Get the product version and build version.
	 */
	public static String getProductVersionAndBuildVersion() {
		return (getProductVersion() + " (" + getVersion() + ")");
	}

	/**
	 * Main routine used by Ant to get version information.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(final String[] args) throws Exception {
		// With no argument only the version line is printed; with one, args[0] is the properties
		// file to create or overwrite.
		if (args.length > 0) {

			final Properties versionProps = new Properties();
			versionProps.setProperty("cp_version", "" + CPVersion.getVersion());
			versionProps.setProperty("cp_version_name", PRODUCT_VERSION);
			// The version timestamp as a GMT yyyyMMdd date.
			versionProps.setProperty("cp_version_date", CPVersion.getVersionAsString("yyyyMMdd"));
			final OutputStream out = new FileOutputStream(args[0]);
			versionProps.store(out, "Version properties used by Ant and build scripts.");
			out.close();
			System.out.println("Output File: " + (new File(args[0])).getAbsolutePath());
		}

		System.out.println("Version: " + asString());
	}

}
