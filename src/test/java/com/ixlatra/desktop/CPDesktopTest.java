/*
 * Runs the desktop's real main method on the test thread, which stays in the SWT event loop until
 * the window closes. A watcher thread waits for a new MainWindow and then posts work to its
 * display: on the login panel it registers a new account once, and it records when the backup
 * panel appears; after that, after an error or after 60 s, it closes every shell so main returns.
 * The test then checks what the UI reached, waits for the service to see the desktop leave, and
 * clears the process-wide state it set.
 */
package com.ixlatra.desktop;

import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.LoginPanelTest;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.StartedService;
import com.renrilin.i18n.Text;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop's start connects to the started service's UI port (named by the ui settings) and opens the main window
 * on the login panel; a new account registered there (against the authority stand-in) opens the backup panel;
 * closing the window ends it and tells the service.
 */
public class CPDesktopTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theStartOpensTheLoginPanel() throws Exception {
		// Skipped, not failed, when no display is available.
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		Display left = Display.findDisplay(Thread.currentThread()); // SWT allows one display at a time
		if (left != null)
			left.dispose();
		StartedService service = new StartedService(tmp.newFolder("service"));
		// The desktop reads its service host, port and settings file from these properties;
		// finally clears them so other tests do not see them.
		System.setProperty("ui.serviceHost", "127.0.0.1");
		System.setProperty("ui.servicePort", String.valueOf(service.uiPort));
		System.setProperty("ui.file", new File(tmp.getRoot(), "ui.properties").getPath());
		// A different instance later means main has built its window.
		final MainWindow before = MainWindow.getInstance();
		// main runs on this thread, so the display is looked up by it.
		final Thread ui = Thread.currentThread();
		// loginShown also keeps the account from being registered twice.
		final AtomicBoolean loginShown = new AtomicBoolean(), backupShown = new AtomicBoolean();
		// An error thrown inside a posted task cannot reach the test, so it is kept here, stops
		// the watcher and is rethrown after main returns.
		final Throwable[] failed = { null };
		Thread closer = new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + 60000;
				Display display = null;
				while (System.currentTimeMillis() < end && !backupShown.get() && failed[0] == null) {
					// Once found, the display is kept, so it can still close the shells when the
					// loop ends.
					display = display != null ? display : Display.findDisplay(ui);
					if (display != null && !display.isDisposed() && MainWindow.getInstance() != before) {
						// Widgets may only be touched on the UI thread, so every check is posted
						// through asyncExec.
						display.asyncExec(() -> {
							try {
								MainWindow w = MainWindow.getInstance();
								if (w.isOpen() && w.getCurrentPanel() instanceof LoginPanel && !loginShown.getAndSet(true))
									register((LoginPanel) w.getCurrentPanel());
								backupShown.set(w.getCurrentPanel() instanceof BackupPanel);
							} catch (Throwable t) {
								failed[0] = t;
							}
						});
					}
					// Polls every 200 ms; an interrupt ends the watcher without closing the
					// shells.
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
				// Closing every shell ends main's event loop, whichever way the loop above ended.
				if (display != null && !display.isDisposed()) {
					display.asyncExec(() -> {
						for (Shell shell : Display.getCurrent().getShells())
							shell.close();
					});
				}
			}
		};
		closer.start();
		try {
			CPDesktop.main(new String[0]);
		} finally {
			// join waits for the watcher to finish before the shared state is reset.
			closer.join();
			// AppModel and Text are process-wide, so the login flag and text instance are reset
			// for later tests.
			AppModel.getInstance().getLicenseModel().setLoggedIn(false);
			Text.setInstance(null);
			System.clearProperty("ui.serviceHost");
			System.clearProperty("ui.servicePort");
			System.clearProperty("ui.file");
		}
		try {
			if (failed[0] != null)
				throw new AssertionError(failed[0]);
			assertTrue(loginShown.get() && backupShown.get());
			long end = System.currentTimeMillis() + 10000; // the service heard it leave
			// The service is polled for up to 10 s until it no longer has the desktop's UI
			// connection.
			while (service.service.getUI().isConnected("CPD") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(!service.service.getUI().isConnected("CPD"));
		} finally {
			service.stop();
		}
	}

	/** A new account on the login panel, as the user fills it in. */
	private static void register(LoginPanel panel) {
		// The first five text fields in widget order get these values in turn; the password is
		// given twice.
		List<org.eclipse.swt.widgets.Text> fields = LoginPanelTest.find(panel, org.eclipse.swt.widgets.Text.class);
		String[] values = { "Ann", "Lee", StartedService.USER, StartedService.PASSWORD, StartedService.PASSWORD };
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		for (Button b : LoginPanelTest.find(panel, Button.class)) {
			// In the order the buttons are found, every check box is selected and notified and the
			// Log in button is clicked.
			if ((b.getStyle() & SWT.CHECK) != 0)
				b.setSelection(true); // new user
			if ((b.getStyle() & SWT.CHECK) != 0 || "Log in".equals(b.getText()))
				b.notifyListeners(SWT.Selection, new Event());
		}
	}
}
