/*
 * Appends the test library folder, made absolute, to jna.library.path using the platform's path
 * separator. When the property is unset or empty, the folder becomes its whole value.
 */
package com.renrilin.test;

import java.io.File;

/**
 * For the developer self-tests with a main: adds the folder of the native test libraries (system property
 * {@code c42.test.lib.dir}, default {@code lib} under the current folder) to the path JNA loads libraries from.
 */
public class TestLibPath {

	public static void addTestDir() {
		String dir = new File(System.getProperty("c42.test.lib.dir", "lib")).getAbsolutePath();
		String path = System.getProperty("jna.library.path");
		// Each call appends again, so calling twice lists the folder twice.
		System.setProperty("jna.library.path", path == null || path.isEmpty() ? dir : path + File.pathSeparator + dir);
	}
}
