/*
 * SystemProperties.isOsVersion compares os with the running OS, and version with os.version part
 * by part.
 */
package com.renrilin.utils;

/**
 * Operating system releases that the code tells apart, each with its OS and the os.version at which
 * the release starts.
 */
public enum OsVersion {
	WindowsVista(Os.Windows, "6.0");

	final Os os;
	final String version;

	private OsVersion(Os os, String version) {
		this.os = os;
		this.version = version;
	}

}
