/*
 * On any system other than Windows, runs FileStreams.main and checks that its standard error
 * output begins with an exception reporting that the ntdll library could not be initialized
 * because of an UnsatisfiedLinkError.
 */
package com.renrilin.os.win.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class FileStreamsMainTest {

	@Test
	public void mainReportsThatNtdllIsMissingOffWindows() throws Exception {
		// Skipped on Windows, where ntdll loads.
		assumeFalse(SystemProperties.getOs() == Os.Windows);
		// Saved so the property can be put back afterwards, whatever main does with it.
		String libraryPath = System.getProperty("jna.library.path");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// Captures standard error in UTF-8 with autoflush on, so everything printed is in the
		// buffer when main returns.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			FileStreams.main(new String[0]);
		} finally {
			System.setErr(old);
			// An originally unset property is cleared rather than set, restoring the exact earlier
			// state.
			if (libraryPath == null) {
				System.clearProperty("jna.library.path");
			} else {
				System.setProperty("jna.library.path", libraryPath);
			}
		}
		String text = err.toString("UTF-8");
		// Passing the text as the assertion message shows what was actually printed when the check
		// fails.
		assertTrue(text, text.startsWith("java.lang.Exception: Problem initializing ntdll library - e=java.lang.UnsatisfiedLinkError"));
	}
}
