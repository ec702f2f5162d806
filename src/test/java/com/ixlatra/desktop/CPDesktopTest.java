package com.ixlatra.desktop;

import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.renrilin.i18n.Text;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop's start connects to the service's UI port (a UIServer on a free loopback port, named by the ui
 * settings) and opens the main window on the login panel; closing the window ends it and tells the service.
 */
public class CPDesktopTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theStartOpensTheLoginPanel() throws Exception {
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		Display left = Display.findDisplay(Thread.currentThread()); // SWT allows one display at a time
		if (left != null)
			left.dispose();
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		ServicesTest.ServiceEnd service = new ServicesTest.ServiceEnd(new Location("127.0.0.1", port));
		service.start();
		System.setProperty("ui.serviceHost", "127.0.0.1");
		System.setProperty("ui.servicePort", String.valueOf(port));
		System.setProperty("ui.file", new File(tmp.getRoot(), "ui.properties").getPath());
		final MainWindow before = MainWindow.getInstance();
		final Thread ui = Thread.currentThread();
		final AtomicBoolean loginShown = new AtomicBoolean();
		Thread closer = new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + 15000;
				Display display = null;
				while (System.currentTimeMillis() < end && !loginShown.get()) {
					display = display != null ? display : Display.findDisplay(ui);
					if (display != null && MainWindow.getInstance() != before) {
						display.syncExec(() -> {
							MainWindow w = MainWindow.getInstance();
							loginShown.set(w != before && w != null && w.isOpen()
								&& w.getCurrentPanel() instanceof LoginPanel);
						});
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (display != null) {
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
			closer.join();
			Text.setInstance(null);
			System.clearProperty("ui.serviceHost");
			System.clearProperty("ui.servicePort");
			System.clearProperty("ui.file");
		}
		assertTrue(loginShown.get());
		Message m;
		do {
			m = service.received.poll(10, TimeUnit.SECONDS);
		} while (m != null && !(m instanceof ExitingMessage));
		assertTrue(m instanceof ExitingMessage);
		service.stop();
	}
}
