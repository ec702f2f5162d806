/*
 * The test opens the main window against a started service, fires the window's Ctrl+Shift+C key,
 * and then drives the dialog it opens from a display timer that repeats. The timer looks in every
 * dialog shell's web view for the text the current step awaits, types the next command into the
 * dialog's text field and sends an Enter key-up. Once all steps are seen, or thirty seconds have
 * passed, it closes the dialogs and stops rescheduling. The test thread waits on a shared flag
 * that the timer sets, then asserts that every step was answered.
 */
package com.ixlatra.desktop.command;

import static com.ixlatra.desktop.view.LoginPanelTest.find;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.StartedDesktop;
import com.ixlatra.desktop.view.MainWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The main window's key (Ctrl+Shift+C) opens the command dialog on the started service: it shows the service's "help",
 * then the commands typed in it, "version" on the service and "&gt;help" in the desktop. Needs a display and a web
 * view (WebKitGTK); skipped without them.
 */
public class CommandDialogTest extends StartedDesktop {

	/**
	 * Creating a Browser throws SWTError when there is no web view; the assumption turns that into
	 * a skip rather than a failure, and the probe shell is disposed either way.
	 */
	@Before
	public void webView() {
		Shell probe = new Shell(display);
		try {
			new Browser(probe, SWT.NONE);
		} catch (SWTError e) {
			Assume.assumeNoException("no web view", e);
		} finally {
			probe.dispose();
		}
	}

	@Test
	public void theWindowsKeyOpensTheDialogAndItAnswersTheTypedCommands() throws Exception {
		services = new Services("127.0.0.1", started.uiPort);
		services.connect();
		final MainWindow window = new MainWindow(display);
		window.open();
		// what each page awaited holds (the service's help, its version, the desktop's help), then the command typed
		final String[][] steps = { { "deauthorize", "version" }, { CPVersion.asString(), ">help" }, { "window.size", null } };
		// Single-element arrays let the anonymous Runnable change the counters, which must be
		// effectively final: done counts the steps seen, and closed tells the waiting test to
		// stop.
		final int[] done = { 0 };
		final boolean[] closed = { false };
		final long deadline = System.currentTimeMillis() + 30000;
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell dialog : window.getShell().getShells()) {
					String page = find(dialog, Browser.class).get(0).getText();
					// The pre-increment advances done only when the awaited text shows, and done-1
					// then picks the command of the step just matched; with done at 0 and a help
					// page containing "deauthorize", done becomes 1 and "version" is typed.
					if (page != null && page.contains(steps[done[0]][0]) && ++done[0] < steps.length) {
						Text command = find(dialog, Text.class).get(0);
						command.setText(steps[done[0] - 1][1]);
						Event enter = new Event();
						enter.character = '\r';
						// Enter is sent as a key-up carrying the character '\r', the event this
						// test relies on to submit the typed command.
						command.notifyListeners(SWT.KeyUp, enter);
					} else if (done[0] == steps.length || System.currentTimeMillis() > deadline) {
						dialog.close();
					}
				}
				// The timer reschedules every 200 ms until all steps are done or the deadline
				// passes, so a dialog that never answers ends the loop, and the assertion reports
				// how many steps were answered.
				closed[0] = done[0] == steps.length || System.currentTimeMillis() > deadline;
				if (!closed[0])
					display.timerExec(200, this);
			}
		});
		Event key = new Event();
		// MOD1 is Ctrl on Linux; with SHIFT and keyCode 'c' this is the window's Ctrl+Shift+C.
		key.stateMask = SWT.MOD1 | SWT.SHIFT;
		key.keyCode = 'c';
		window.getShell().notifyListeners(SWT.KeyDown, key);
		waitFor(() -> closed[0]);
		assertTrue("answered " + done[0] + " of " + steps.length, done[0] == steps.length);
		window.getShell().close();
	}
}
