/*
 * Starts the desktop on the main thread and runs the SWT event loop until the main window's shell
 * is disposed, then shuts down. Texts, the display and the fonts are set up before any window is
 * built, and the models before the controller that is given them. A failed connection to the
 * service is only logged: the window and controller are still created, and only the status request
 * is skipped.
 */
package com.ixlatra.desktop;

import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.watcher.SystemWatcher;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * The desktop: an SWT program that talks only to the service. Its start reads the desktop properties, sets up the
 * texts and the display, makes the models, connects to the service's UI port (Services) and opens the main window
 * with its controller, which shows the login panel or loads the models. Closing the window ends it.
 */
public class CPDesktop {

	private static final Logger log = Logger.getLogger(CPDesktop.class.getName());

	/**
	 * The base of the desktop's file names.
	 */
	public static String getAppBaseName() {
		return CPText.getAppName();
	}

	public static void main(String[] args) {
		DesktopProperties props = new DesktopProperties(System.getProperties());
		Text.setInstance(CPText.getTextInstance());
		// The Display is created on the main thread, which makes that thread the UI thread for the
		// rest of the run.
		Display display = new Display();
		CPFont.loadFonts(display, new Properties());

		AppModel appModel = AppModel.getInstance();
		ScanStatsModel.init();

		Services services = new Services(props.getServiceHost(), props.getServicePort());
		boolean connected = false;
		try {
			services.connect();
			connected = true;
		} catch (IOException e) {
			log.log(Level.SEVERE, "Unable to connect to the service at " + props.getServiceHost() + ":"
				+ props.getServicePort(), e);
		}

		SystemWatcher.start();
		MainWindow mainWindow = new MainWindow(display);
		new MainWindowController(mainWindow, appModel, services);
		if (connected) {
			services.getApplicationStatus(); // its licence: a service logged in already opens the backup panel
		}

		// Standard SWT loop: dispatch pending events and sleep when none are waiting; it ends once
		// the main shell is disposed.
		while (!mainWindow.getShell().isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Reached only after the loop ends, that is, after the main window has been closed.
		exit(services, display);
	}

	/**
	 * Ends the desktop: tells the service it leaves, stops the pollers and closes the display.
	 */
	private static void exit(Services services, Display display) {
		// The service is stopped before the watcher and the display, and the display is disposed
		// only if nothing has disposed it already.
		services.stop();
		SystemWatcher.stop();
		if (!display.isDisposed()) {
			display.dispose();
		}
	}
}
