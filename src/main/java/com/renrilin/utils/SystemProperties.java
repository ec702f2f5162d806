/*
 * Static helpers read the system properties and the environment on each call, except the OS. The
 * OS is found once from os.name when the class loads, and isOs, isOsVersion, getUserHomes and
 * OsPatternList.match depend on it. The typed getters share getOptional, which trims the value and
 * treats blank as unset. The gc and memory helpers take used memory as total minus free and give
 * figures in whole megabytes.
 */
package com.renrilin.utils;

import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JVM's system properties and what they tell about the machine: the OS, the build environment,
 * the user homes and the memory.
 */
public class SystemProperties {

	private static final Logger log = Logger.getLogger(SystemProperties.class.getName());

	/** "dev" marks the development environment. */
	private static final String BUILD_ENV = "c42.system.build.env";
	private static final String BUILD_ENV_DEV = "dev";

	private static final long MB = 1024L * 1024L;

	/**
	 * Computed once, so a change to os.name made later is not seen; an unset os.name gives "" and
	 * so Linux.
	 */
	private static final Os OS = findOs(System.getProperty("os.name", ""));

	private SystemProperties() {
	}

	private static Os findOs(String osName) {
		// e.g. "Mac OS X" lower-cased starts with "mac", and "SunOS" starts with "sunos".
		String name = osName.toLowerCase();
		if (name.startsWith("windows")) {
			return Os.Windows;
		} else if (name.startsWith("mac")) {
			return Os.Macintosh;
		} else if (name.startsWith("sunos") || name.startsWith("solaris")) {
			return Os.Solaris;
		}
		// Linux and the other unix-like systems
		return Os.Linux;
	}

	public static Os getOs() {
		return OS;
	}

	public static boolean isOs(Os os) {
		return OS == os;
	}

	/**
	 * True when this is the given release's OS at that release or a later one, e.g. Windows 7
	 * (os.version 6.1) is WindowsVista or later.
	 */
	public static boolean isOsVersion(OsVersion version) {
		// An unset os.version gives "", which reads as 0 and so comes before every release.
		return isOs(version.os) && compareVersions(System.getProperty("os.version", ""), version.version) >= 0;
	}

	/** Compares dotted version numbers part by part; a part that is not a number counts as 0. */
	private static int compareVersions(String v1, String v2) {
		// split takes a regex, so the dot is escaped; e.g. "6.1.7601" against "6.0" compares 6
		// with 6, then 1 with 0, and gives 1.
		String[] p1 = v1.split("\\.");
		String[] p2 = v2.split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			int n1 = i < p1.length ? leadingNumber(p1[i]) : 0;
			// A missing part counts as 0, so "6" equals "6.0".
			int n2 = i < p2.length ? leadingNumber(p2[i]) : 0;
			if (n1 != n2) {
				return n1 < n2 ? -1 : 1;
			}
		}
		return 0;
	}

	private static int leadingNumber(String s) {
		int end = 0;
		// At most 9 digits are read, and 999999999 fits in an int, so parseInt cannot overflow;
		// e.g. "1b" gives 1 and "beta" gives 0.
		while (end < s.length() && end < 9 && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end > 0 ? Integer.parseInt(s.substring(0, end)) : 0;
	}

	public static boolean isArch64bit() {
		// Any os.arch that contains 64, e.g. amd64, aarch64 or x86_64, counts as 64-bit.
		return System.getProperty("os.arch", "").contains("64");
	}

	/** The development environment is set with -Dc42.system.build.env=dev. */
	public static boolean isDevEnv() {
		return isDevEnvSpecified();
	}

	public static boolean isDevEnvSpecified() {
		return BUILD_ENV_DEV.equals(System.getProperty(BUILD_ENV));
	}

	/**
	 * True when the application runs as the superuser: root, or SYSTEM (or a machine account) on
	 * Windows.
	 */
	public static boolean isRootInstall() {
		String user = System.getProperty("user.name", "");
		if (isOs(Os.Windows)) {
			// Windows names a machine account with a trailing $; the SYSTEM test ignores letter
			// case.
			return user.equalsIgnoreCase("SYSTEM") || user.endsWith("$");
		}
		return user.equals("root");
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	/**
	 * The home folders of all users of this machine (the folders under C:/Users, or C:/Documents
	 * and Settings before Vista, /Users on the Mac, /home elsewhere), with "/" separators.
	 */
	public static List<String> getUserHomes() {
		String homesRoot;
		if (isOs(Os.Windows)) {
			// getWinOSRoot is not null here because the OS is Windows; e.g. on Vista and later
			// this gives "C:/Users".
			homesRoot = getWinOSRoot() + (isOsVersion(OsVersion.WindowsVista) ? "/Users" : "/Documents and Settings");
		} else if (isOs(Os.Macintosh)) {
			homesRoot = "/Users";
		} else {
			homesRoot = "/home";
		}
		List<String> homes = new ArrayList<String>();
		// listFiles gives null when the folder is missing or cannot be read, and the list is then
		// empty.
		File[] dirs = new File(homesRoot).listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir.isDirectory() && !dir.isHidden()) {
					homes.add(homesRoot + "/" + dir.getName());
				}
			}
		}
		// Sorted by text, so the order does not depend on listFiles.
		Collections.sort(homes);
		return homes;
	}

	/**
	 * The drive Windows is installed on, e.g. "C:"; null on other systems.
	 */
	public static String getWinOSRoot() {
		if (!isOs(Os.Windows)) {
			return null;
		}
		String drive = System.getenv("SystemDrive");
		// Falls back to C: when the SystemDrive variable is unset.
		return drive != null ? drive : "C:";
	}

	public static String getOsDetails() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
	}

	public static String getJvmDetails() {
		return System.getProperty("java.vendor") + " " + System.getProperty("java.version") + " "
				+ System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
	}

	public static String getOptional(String name) {
		return getOptional(name, null);
	}

	/** An unset or blank property gives the default. */
	public static String getOptional(String name, String defaultValue) {
		String value = System.getProperty(name);
		return LangUtils.hasValue(value) ? value.trim() : defaultValue;
	}

	public static int getOptionalInt(String name, int defaultValue) {
		String value = getOptional(name);
		// A set value that is not a number throws NumberFormatException instead of giving
		// defaultValue.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public static long getOptionalLong(String name, long defaultValue) {
		String value = getOptional(name);
		return value != null ? Long.parseLong(value) : defaultValue;
	}

	/** Only "true", in any letter case, gives true once the property is set. */
	public static boolean getOptionalBoolean(String name, boolean defaultValue) {
		String value = getOptional(name);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	/**
	 * @throws IllegalStateException when the property is not set
	 */
	public static String getRequired(String name) {
		String value = getOptional(name);
		if (value == null) {
			// A blank value counts as not set, as it does everywhere through getOptional.
			throw new IllegalStateException("Missing required system property: " + name);
		}
		return value;
	}

	/** Logs every system property, sorted by name, at the given level. */
	public static void dumpProperties(Logger logger, Level level) {
		// Checked first, so the sorted listing is built only when it will be logged.
		if (!logger.isLoggable(level)) {
			return;
		}
		Properties props = System.getProperties();
		StringBuilder sb = new StringBuilder("System properties:");
		// stringPropertyNames leaves out entries whose key or value is not a String.
		for (String name : new TreeSet<String>(props.stringPropertyNames())) {
			sb.append("\n  ").append(name).append("=").append(props.getProperty(name));
		}
		logger.log(level, sb.toString());
	}

	public static void logMemory(String prefix, Level level) {
		if (log.isLoggable(level)) {
			log.log(level, prefix + " " + getMemoryString());
		}
	}

	/** Runs the garbage collector and logs the memory freed, at FINE. */
	public static void gc(String prefix) {
		gc(prefix, Level.FINE);
	}

	public static void gc(String prefix, Level level) {
		// Measured before System.gc(), which only asks the JVM to collect, so the freed figure can
		// be 0 or negative.
		long before = getUsedMemory();
		System.gc();
		if (log.isLoggable(level)) {
			log.log(level, gcString(prefix, before));
		}
	}

	public static void gc(String prefix, org.apache.logging.log4j.Level level) {
		long before = getUsedMemory();
		System.gc();
		// This form logs through the project logger at a log4j Level, and it builds the message
		// with no level check.
		LoggerFactory.getLogger(SystemProperties.class).log(level, "{}", gcString(prefix, before));
	}

	private static String gcString(String prefix, long usedBefore) {
		// e.g. 300MB used before and 120MB after gives "GC freed 180MB"; each figure is whole
		// megabytes, rounded toward zero.
		return prefix + " GC freed " + (usedBefore - getUsedMemory()) / MB + "MB; " + getMemoryString();
	}

	private static long getUsedMemory() {
		Runtime rt = Runtime.getRuntime();
		// The part of the heap the JVM currently holds minus its free part; maxMemory plays no
		// role here.
		return rt.totalMemory() - rt.freeMemory();
	}

	private static String getMemoryString() {
		Runtime rt = Runtime.getRuntime();
		return "memory: used=" + getUsedMemory() / MB + "MB, free=" + rt.freeMemory() / MB + "MB, total="
				+ rt.totalMemory() / MB + "MB, max=" + rt.maxMemory() / MB + "MB";
	}
}
