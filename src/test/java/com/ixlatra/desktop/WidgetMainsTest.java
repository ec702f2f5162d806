/*
 * Runs the main method of several widgets on the test thread and checks the window each one opens.
 * runMain starts a watcher thread that waits for the display the main creates. It then posts a
 * closer to that display, which waits for a visible shell, runs the check inside the main's event
 * loop and closes every shell. A failure in the check is carried back through an array and
 * rethrown on the test thread once the watcher has ended. After each test the display is disposed,
 * and the text instance and the root log level are reset.
 */
package com.ixlatra.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.components.BigImageButton;
import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.task.restore.RestoreDataPasswordPrompt;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.PasswordStrength;
import com.renrilin.swt.component.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Each widget's main opens its window: the test waits for the window, looks at it and closes it. Needs a display
 * (CI runs the tests under xvfb-run); without one the tests are skipped.
 */
public class WidgetMainsTest {

	/**
	 * A check that may throw, run on the UI thread against the visible shell; Runnable could not
	 * declare checked exceptions.
	 */
	interface Check {
		void check(Shell shell) throws Exception;
	}

	@Before
	public void needsDisplay() {
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
	}

	@After
	public void disposeDisplay() {
		// A main may leave its display undisposed, and the next main needs to create a fresh
		// display on this same thread.
		Display d = Display.findDisplay(Thread.currentThread());
		if (d != null && !d.isDisposed())
			d.dispose();
		Text.setInstance(null);
		// ProgressBar's main logs everything (Format42.start(FINEST)): the tests after it in this JVM log as usual
		java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.INFO);
	}

	/**
	 * Runs the main on this thread; once its window is open, runs the check in it and closes the window.
	 */
	private static void runMain(Runnable main, final Check check) throws Exception {
		// Captured so the watcher can find the display the main makes on this thread.
		final Thread ui = Thread.currentThread();
		// These arrays and the atomic flag carry results between the watcher, the runnable on the
		// UI thread and this thread.
		final Exception[] failure = new Exception[1];
		final boolean[] checked = new boolean[1];
		final java.util.concurrent.atomic.AtomicBoolean mainReturned = new java.util.concurrent.atomic.AtomicBoolean();
		Thread watcher = new Thread() {
			public void run() {
				Display d = null;
				// Waits as long as the main takes to make its display; stops when the main has returned.
				while (!mainReturned.get() && (d = Display.findDisplay(ui)) == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
				// d is null only when the main returned without ever making a display; checked
				// then stays false and the final assertion fails.
				if (d == null) {
					return;
				}
				final Display display = d;
				Runnable closer = new Runnable() {
					public void run() {
						Shell open = null;
						// Takes the last visible shell in getShells order; with none yet, the
						// runnable reschedules itself every 50 ms on the UI thread.
						for (Shell s : display.getShells())
							if (s.isVisible())
								open = s;
						if (open == null) {
							display.timerExec(50, this);
							return;
						}
						try {
							check.check(open);
							checked[0] = true;
						} catch (Exception | AssertionError e) {
							// An AssertionError is wrapped so a single Exception slot can carry it
							// back for runMain to rethrow.
							failure[0] = e instanceof Exception ? (Exception) e : new Exception(e);
						}
						// Shells are closed whether the check passed or failed, so the main is not
						// left with an open window.
						for (Shell s : display.getShells())
							s.close();
					}
				};
				// a display just found may not be ready for asyncExec yet (SWT sets it up after registering it)
				while (true) {
					try {
						display.asyncExec(closer);
						return;
					} catch (NullPointerException e) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ie) {
							return;
						}
					}
				}
			}
		};
		// A daemon, so a watcher still sleeping cannot keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();
		try {
			main.run();
		} finally {
			// Set in finally so the watcher stops waiting even if the main throws.
			mainReturned.set(true);
		}
		watcher.join();
		if (failure[0] != null)
			throw failure[0];
		// Fails when the main returned without a visible shell ever being checked.
		assertTrue("the window was not checked", checked[0]);
	}

	/**
	 * Walks depth-first over everything below parent, each control before its children, so get(0)
	 * is the first match in that order.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(find((Composite) c, type));
		}
		return found;
	}

	private static List<String> labels(Composite parent) {
		List<String> texts = new ArrayList<String>();
		for (Label l : find(parent, Label.class))
			texts.add(l.getText());
		return texts;
	}

	@Test
	public void progressBarMainShowsTheBarAndItsButtons() throws Exception {
		runMain(() -> ProgressBar.main(new String[0]), shell -> {
			ProgressBar bar = find(shell, ProgressBar.class).get(0);
			Button increase = find(shell, Button.class).get(0);
			increase.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			// After one press of its first button, the bar that the main sets up must read 27
			// percent.
			assertEquals(27, bar.getPercentComplete());
		});
	}

	@Test
	public void passwordMainsShowTheirTextsFromTheBundle() throws Exception {
		// The mains take their label texts from the Text instance, so the bundle is set first;
		// disposeDisplay clears it again.
		Text.setInstance(CPText.getTextInstance());
		runMain(() -> PasswordPrompt.main(new String[0]),
			shell -> assertTrue(labels(shell).toString(), labels(shell).contains("Repeat the password")));
		runMain(() -> PasswordStrength.main(new String[0]),
			shell -> assertTrue(labels(shell).toString(), labels(shell).contains("Strong")));
	}

	@Test
	public void bigImageButtonMainShowsItsText() throws Exception {
		runMain(() -> BigImageButton.main(new String[0]),
			shell -> assertTrue(labels(shell).toString(), labels(shell).contains("External\nDrive")));
	}

	@Test
	public void remoteDirectoryDialogMainOpensTheDialog() throws Exception {
		runMain(() -> RemoteDirectoryDialog.main(new String[0]), shell -> {
			Button show = find(shell, Button.class).get(0);
			final Display display = shell.getDisplay();
			// Posted before the click: the handler opens the dialog, and this runnable then runs
			// in the dialog's event loop, where the newest shell is the dialog.
			display.asyncExec(() -> {
				Shell dialog = display.getShells()[display.getShells().length - 1];
				assertEquals("Choose a folder", dialog.getText());
				dialog.close();
			});
			show.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
	}

	@Test
	public void restoreDataPasswordPromptMainRefusesAWrongPassword() throws Exception {
		runMain(() -> RestoreDataPasswordPrompt.main(new String[0]), shell -> {
			RestoreDataPasswordPrompt prompt = find(shell, RestoreDataPasswordPrompt.class).get(0);
			org.eclipse.swt.widgets.Text password = find(shell, org.eclipse.swt.widgets.Text.class).get(0);
			password.setText("wrong");
			Button ok = find(shell, Button.class).get(0);
			// With text entered, the OK button must already be enabled.
			assertTrue(ok.isEnabled());
			ok.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			// The refusal must show as a label inside the prompt itself.
			assertTrue(labels(prompt).toString(), labels(prompt).contains("The data password is incorrect."));
		});
	}

	@Test
	public void fileLinkMainShowsThePathAsALink() throws Exception {
		runMain(() -> FileLink.main(new String[0]), shell -> {
			String text = find(shell, Link.class).get(0).getText();
			assertTrue(text, text.startsWith("<a>") && text.contains("Documents and Settings"));
		});
	}

	@Test
	public void locationMainShowsItsCopyJob() throws Exception {
		runMain(() -> Location.main(new String[0]), shell -> {
			// The main sets up a copy job at 20 percent whose link names the system temp folder.
			assertEquals(20, find(shell, ProgressBar.class).get(0).getPercentComplete());
			String link = find(shell, Link.class).get(0).getText();
			assertTrue(link, link.contains(new java.io.File(System.getProperty("java.io.tmpdir")).getName()));
		});
	}
}
