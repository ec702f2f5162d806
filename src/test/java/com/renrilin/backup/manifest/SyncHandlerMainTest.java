/*
 * Runs SyncHandler's main with System.out redirected to a buffer, then checks for particular lines
 * in the printed text.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SyncHandlerMainTest {

	/** SyncHandler's main prints the signed conversions of 0xFF and 0xFE bytes. */
	@Test
	public void mainPrintsSignedConversions() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			SyncHandler.main(new String[0]);
		} finally {
			// The stream is restored in finally, so a failing main does not leave later tests
			// writing into the buffer.
			System.setOut(out);
		}
		String printed = bytes.toString("UTF-8");
		assertTrue(printed, printed.contains("b: -1\n"));
		assertTrue(printed, printed.contains("long hex: fefefefefefefefe\n"));
		assertTrue(printed, printed.contains("removed: fffffffffffffffefe\n"));
		// -16843010 is 0xFEFEFEFE read as a signed int, that is 4278124286 minus 2^32.
		assertTrue(printed, printed.contains("test: -16843010\n"));
	}
}
