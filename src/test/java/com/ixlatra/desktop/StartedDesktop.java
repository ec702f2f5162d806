/*
 * Base class for desktop tests against a running service. Before each test it sets the text
 * bundle, points the desktop's ui.properties at the test's folder, opens a display and starts the
 * service. After each test it resets the shared AppModel, stops the connection and the service,
 * and disposes the display. Subclasses use waitFor to pump the SWT event loop on the test thread
 * until a condition holds.
 */
package com.ixlatra.desktop;

import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.StartedService;
import com.renrilin.i18n.Text;

import java.io.File;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The set-up of the desktop tests against a started service (StartedService): the text, the desktop's properties in
 * the test's folder, a display (xvfb-run; skipped without one), the service; all stopped after the test.
 */
public abstract class StartedDesktop {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected StartedService started;
	protected Display display;
	protected Services services;

	@Before
	public void startDesktop() throws Exception {
		// Assume skips the test, rather than failing it, when DISPLAY is unset.
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		// SWT allows one display per thread, so a display left on this thread by an earlier test
		// is disposed before a new one is made.
		Display left = Display.findDisplay(Thread.currentThread());
		if (left != null)
			left.dispose();
		Text.setInstance(CPText.getTextInstance());
		Properties args = new Properties();
		args.setProperty("ui.file", new File(tmp.getRoot(), "ui.properties").getPath());
		// Constructed for its effect: the desktop's ui file is then the one in this test's
		// temporary folder.
		new DesktopProperties(args);
		display = new Display();
		started = new StartedService(tmp.newFolder("service"));
	}

	@After
	public void stopDesktop() throws Exception {
		// AppModel is a singleton shared by every test in the JVM, so the login state and the
		// restore rows are reset here.
		AppModel.getInstance().getLicenseModel().setLoggedIn(false);
		AppModel.getInstance().getRestoreJobQueueModel().setJobs(new java.util.ArrayList<>(), null); // no rows for the next test
		// Either may be null when startDesktop stopped early; services is also null when the test
		// opened no connection.
		if (services != null)
			services.stop();
		if (started != null)
			started.stop();
		if (display != null)
			display.dispose();
		Text.setInstance(null);
	}

	/** Runs the display till done (120 s at most). */
	protected void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 120000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// readAndDispatch returns false when no event is waiting; the 100 ms timer then wakes
			// sleep, so the condition is tested again even with no other event. The deadline is
			// checked on every round, so a condition that never holds fails after 120 s.
			if (!display.readAndDispatch()) {
				display.timerExec(100, () -> {
				});
				display.sleep();
			}
		}
	}
}
