/*
 * Captures what NestedStopwatch.main prints and checks the last report of its timer tree.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NestedStopwatchMainTest {

	@Test
	public void mainPrintsTheTimerTreeWithRunCounts() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			NestedStopwatch.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		// The output may hold more than one report. Cutting at the last padded "total" label
		// leaves only the final one.
		String last = text.substring(text.lastIndexOf(Formatter.padRight("total", 30)));
		// Names are padded to 30 and counts right-aligned in four places, and each nesting level
		// is indented two more spaces. op2-1 runs 50 times under 5 runs of op1, which is ten per
		// op1 run.
		assertTrue(last, last.startsWith(Formatter.padRight("total", 30) + "   5 runs, time: "));
		assertTrue(last, last.contains("\n  " + Formatter.padRight("op1", 30) + "   5 runs"));
		assertTrue(last, last.contains("\n    " + Formatter.padRight("op2-1", 30) + "  50 runs"));
	}
}
