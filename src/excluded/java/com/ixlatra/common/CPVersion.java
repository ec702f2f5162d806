/*
 * Holds the built-in release identity: a long version value picked from the Release constants, a
 * minimum version, product version strings and a build number. The version and minimum fields are
 * mutable static copies of their constants, and only the version has a setter. So getVersion,
 * asString, getVersionAsString and getProductVersionAndBuildVersion all show any earlier
 * setVersion call. main writes these values to a properties file for build scripts when given a
 * path, and always prints the combined version string.
 */
package com.ixlatra.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class CPVersion {
	private static final long VERSION_TIMESTAMP = CPVersion.Release.V672;
	private static final long MIN_VER_TIMESTAMP = CPVersion.Release.V303;
	/**
	 * Starts at VERSION_TIMESTAMP and is the value that every getter and formatter below reads, so
	 * one setVersion call changes all of their output.
	 */
	private static long version = VERSION_TIMESTAMP;
	/**
	 * Stays at MIN_VER_TIMESTAMP, since nothing in this class assigns it after initialization.
	 */
	private static long minimumVersion = MIN_VER_TIMESTAMP;
	private static final String PRODUCT_VERSION = "6.7.2";
	private static final String CLIENT_PRODUCT_VERSION = "6.7.2";
	private static final String BUILD_NUMBER = "5609";

	public static long getVersion() {
		return version;
	}

	public static long getMinimumVersion() {
		return minimumVersion;
	}

	public static String getBuildNumber() {
		return BUILD_NUMBER;
	}

	/**
	 * Returns 0 instead of throwing when BUILD_NUMBER is not a valid long, such as non-numeric
	 * text; with the current "5609" it returns 5609.
	 */
	public static long getBuildNumberAsLong() {
		long buildNumber;
		try {
			buildNumber = Long.parseLong(BUILD_NUMBER);
		} catch (NumberFormatException nfe) {
			buildNumber = 0L;
		}
		return buildNumber;
	}

	public static void setVersion(long version) {
		CPVersion.version = version;
	}

	/**
	 * Joins the product version, the CPVersionUtil rendering of the current version and the build
	 * number, e.g. "6.7.2 - <rendered version> - Build: 5609". The build part is dropped only when
	 * BUILD_NUMBER has no characters.
	 */
	public static String asString() {
		StringBuilder version = new StringBuilder();
		version.append(PRODUCT_VERSION).append(" - ").append(CPVersionUtil.asString(getVersion()));
		if (BUILD_NUMBER.length() > 0) {
			version.append(" - Build: ").append(BUILD_NUMBER);
		}
		return version.toString();
	}

	/**
	 * Hands the current version value and the caller's pattern to CPVersionUtil; main passes
	 * "yyyyMMdd" to fill cp_version_date.
	 */
	public static String getVersionAsString(String format) {
		return CPVersionUtil.getVersionAsString(getVersion(), format);
	}

	public static String getProductVersion() {
		return PRODUCT_VERSION;
	}

	public static String getClientProductVersion() {
		return CLIENT_PRODUCT_VERSION;
	}

	/**
	 * Uses the raw long rather than a formatted form, giving "6.7.2 (" followed by the number and
	 * ")".
	 */
	public static String getProductVersionAndBuildVersion() {
		return getProductVersion() + " (" + getVersion() + ")";
	}

	/**
	 * Named version values that VERSION_TIMESTAMP and MIN_VER_TIMESTAMP select from. They are
	 * compile-time constants, so Java inlines them into classes that reference them, and changing
	 * one needs those classes rebuilt.
	 */
	public static interface Release {
		public static final long M20 = 1231130849047L;

		public static final long M21 = 1231227744094L;

		public static final long M22_R02 = 1244688987125L;

		public static final long M24 = 1268066820719L;

		public static final long V301 = 1296150374530L;

		public static final long V303 = 1300223300091L;

		public static final long V321 = 1332824401321L;

		public static final long V330 = 1341810000330L;

		public static final long V340 = 1349845200340L;

		public static final long V352 = 1360908000352L;

		public static final long V353 = 1364274000353L;

		public static final long V355 = 1370062800355L;

		public static final long V361 = 1375333200361L;

		public static final long V3614 = 1375333203614L;

		public static final long V363A = 1388556000363L;

		public static final long V363B = 1388556100363L;

		public static final long V364 = 1388642400364L;

		public static final long V365 = 1388642400365L;

		public static final long V370 = 1388728800370L;

		public static final long V371 = 1388728800371L;

		public static final long V420 = 1425276000420L;

		public static final long V430 = 1427864400430L;

		public static final long V434 = 1430802000434L;

		public static final long V440 = 1435726800440L;

		public static final long V441 = 1435726800441L;

		public static final long V442 = 1435726800442L;

		public static final long V443 = 1435726800443L;

		public static final long V450 = 1435726800450L;

		public static final long V452 = 1435726800452L;

		public static final long V460 = 1435813200460L;

		public static final long V461 = 1435813200461L;

		public static final long V470 = 1435813200470L;

		public static final long V471 = 1435813200471L;

		public static final long V480 = 1435813200480L;

		public static final long V481 = 1435813200481L;

		public static final long V482 = 1436674800482L;

		public static final long V483 = 1436674800483L;

		public static final long V484 = 1436674800484L;

		public static final long V490_C2B_PATCH = 1436674800490L;

		public static final long V512 = 1446267600512L;

		public static final long V500 = 1437714000500L;

		public static final long V501 = 1437714000501L;

		public static final long V502 = 1437714000502L;

		public static final long V503 = 1437714000503L;

		public static final long V510 = 1440997200510L;

		public static final long V520 = 1448517600520L;

		public static final long V521 = 1448949600521L;

		public static final long V530 = 1452924000530L;
		public static final long V530AWS = 1452988800530L;
		public static final long V530AWS2 = 1452988802530L;
		public static final long V531 = 1452927600531L;

		public static final long V540 = 1460005200540L;

		public static final long V541 = 1460026800541L;

		public static final long V600 = 1466571600600L;

		public static final long V601 = 1494824400601L;

		public static final long V540AWS = 1460091600540L;

		public static final long V542 = 1465571600542L;

		public static final long V543 = 1465571600543L;

		public static final long V610 = 1498885200610L;

		public static final long V650 = 1499922000650L;

		public static final long V651 = 1508734800651L;

		public static final long V652 = 1508734800652L;

		public static final long V660 = 1511157600660L;

		public static final long V670 = 1512021600670L;

		public static final long V671 = 1512021600671L;

		public static final long V672 = 1512021600672L;

	}

	/**
	 * With a path argument, writes cp_version, cp_version_name, cp_client_version_name,
	 * cp_build_number and cp_version_date to that file, overwriting it, and prints its absolute
	 * path. try-with-resources closes the stream even if store throws. With no arguments it only
	 * prints the version string.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			Properties props = new Properties();
			props.setProperty("cp_version", "" + getVersion());
			props.setProperty("cp_version_name", PRODUCT_VERSION);
			props.setProperty("cp_client_version_name", CLIENT_PRODUCT_VERSION);
			props.setProperty("cp_build_number", BUILD_NUMBER);
			props.setProperty("cp_version_date", getVersionAsString("yyyyMMdd"));

			try (OutputStream out = new FileOutputStream(args[0])) {
				props.store(out, "Version properties used by Ant and build scripts.");
			}
			System.out.println("Output File: " + new File(args[0]).getAbsolutePath());
		}
		System.out.println("Version: " + asString());
	}

}
