package com.ixlatra.desktop.command;

import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.view.MainWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The command dialog runs "&gt;help" in the desktop and shows the result. Needs a display and a web view (WebKitGTK);
 * skipped without them.
 */
public class CommandDialogTest {

	private Display display;

	@Before
	public void setUp() {
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		display = Display.getDefault();
		Shell probe = new Shell(display);
		try {
			new Browser(probe, SWT.NONE);
		} catch (SWTError e) {
			Assume.assumeNoException("no web view", e);
		} finally {
			probe.dispose();
		}
	}

	@After
	public void tearDown() {
		if (display != null)
			display.dispose();
	}

	private static Browser findBrowser(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Browser)
				return (Browser) c;
			if (c instanceof Composite) {
				Browser b = findBrowser((Composite) c);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void helpRunsLocallyAndIsShown() {
		final MainWindow window = new MainWindow(display);
		window.open();
		final String[] shown = new String[1];
		final long deadline = System.currentTimeMillis() + 30000;
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell dialog : window.getShell().getShells()) {
					Browser browser = findBrowser(dialog);
					String text = browser == null ? null : browser.getText();
					if (text != null && text.contains("window.size") || System.currentTimeMillis() > deadline) {
						shown[0] = text;
						dialog.close();
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
		new CommandAction(">help", true).run();
		assertTrue(shown[0], shown[0] != null && shown[0].contains("window.size") && shown[0].contains("help"));
	}
}
