package com.ixlatra.desktop.command;

import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.StartedService;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command dialog runs "help" on the started service and "&gt;help" in the desktop and shows the results. Needs a
 * display and a web view (WebKitGTK); skipped without them.
 */
public class CommandDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Display display;
	private StartedService started;
	private Services services;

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
	public void tearDown() throws Exception {
		if (services != null)
			services.stop();
		if (started != null)
			started.stop();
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

	/** Opens the command dialog on the command; its page once it holds the text (30 s at most). */
	private String run(final MainWindow window, String command, final String awaited) {
		final String[] shown = new String[1];
		final long deadline = System.currentTimeMillis() + 30000;
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell dialog : window.getShell().getShells()) {
					Browser browser = findBrowser(dialog);
					String text = browser == null ? null : browser.getText();
					if (text != null && text.contains(awaited) || System.currentTimeMillis() > deadline) {
						shown[0] = text;
						dialog.close();
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
		new CommandAction(command, true).run();
		return shown[0];
	}

	@Test
	public void helpRunsOnTheServiceAndLocally() throws Exception {
		started = new StartedService(tmp.newFolder("service"));
		services = new Services("127.0.0.1", started.uiPort);
		services.connect();
		final MainWindow window = new MainWindow(display);
		window.open();
		String shown = run(window, "help", "deauthorize"); // the service's commands
		assertTrue(shown, shown != null && shown.contains("deauthorize") && !shown.contains("window.size"));
		shown = run(window, ">help", "window.size"); // the desktop's
		assertTrue(shown, shown != null && shown.contains("window.size") && shown.contains("help"));
	}
}
