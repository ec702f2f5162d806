package com.renrilin.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

/**
 * A log4j 1.x rolling file appender that makes the log file's folder when it is missing (a tool's log goes to a
 * logs folder it has not made yet).
 */
public class C42RollingFileAppender extends RollingFileAppender {

	public C42RollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
		super(layout, mkParentDirs(filename), append);
	}

	private static String mkParentDirs(String filename) throws IOException {
		final File parent = new File(filename).getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot make the log folder " + parent);
		}
		return filename;
	}
}
