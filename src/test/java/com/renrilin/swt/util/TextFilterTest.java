/*
 * Attaches TextFilter rules to SWT Text widgets and checks two things. An edit that breaks a rule
 * leaves the text as it was, while allowed edits go through.
 */
package com.renrilin.swt.util;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.Test;

/**
 * Needs a display: CI runs the tests under xvfb-run; without one the test is skipped.
 */
public class TextFilterTest {

	@Test
	public void refusesEditsOutsideTheRule() {
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			Text quota = new Text(shell, 0);
			// The rule allows numbers from 1 to 999, and 427 passes. 0 is below the range, 1000
			// above it, 12a is not a number and -5 is below 1. Each of these replacements is
			// refused as a whole, so 427 stays.
			new TextFilter(quota).setMinNum(1).setMaxNum(999);
			quota.setText("42");
			quota.append("7");
			assertEquals("427", quota.getText());
			for (String refused : new String[] { "0", "1000", "12a", "-5" }) {
				quota.setText(refused);
				assertEquals(refused, "427", quota.getText());
			}
			// An empty field is accepted even though it is no number from 1 to 999.
			quota.setText("");
			assertEquals("", quota.getText());

			Text name = new Text(shell, 0);
			new TextFilter(name).setMaxChars(5);
			name.setText("abcde");
			// A sixth character would pass the limit of 5, so the append is refused and the text
			// keeps its five characters.
			name.append("f");
			assertEquals("abcde", name.getText());
		} finally {
			shell.dispose();
		}
	}
}
