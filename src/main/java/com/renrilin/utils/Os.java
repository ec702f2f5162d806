/*
 * Each constant carries a folder code and a display name; SystemProperties picks one from os.name
 * when it loads.
 */
package com.renrilin.utils;

/**
 * The operating systems the application runs on. The code doubles as the per-OS folder name
 * (e.g. ../c42_lib/win) and the title is the name shown to people.
 */
public enum Os {
	/**
	 * name() of each constant is what PatternListXmlTransformer writes and reads back with
	 * valueOf, so renaming a constant breaks lists already saved.
	 */
	Windows("win", "Windows"), Macintosh("mac", "Mac OS X"), Linux("linux", "Linux"), Solaris("solaris", "Solaris");

	private final String code;
	private final String title;

	private Os(String code, String title) {
		this.code = code;
		this.title = title;
	}

	public String getCode() {
		return code;
	}

	public String titleName() {
		return title;
	}
}
