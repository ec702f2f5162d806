/*
 * Runs actions on the SWT UI thread, either queued for later or with the caller waiting. Each
 * action is wrapped so that a RuntimeException from it is logged as a warning instead of escaping.
 */
package com.renrilin.swt.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * Runs the user's actions on the UI thread: {@link #run(Runnable)} after the current event, {@link #runSynch(Runnable)}
 * at once (waiting for it). A failing action is logged.
 */
public class ActionManager {

	private static final Logger log = Logger.getLogger(ActionManager.class.getName());

	public static void run(final Runnable action) {
		Display.getDefault().asyncExec(wrap(action));
	}

	public static void runSynch(final Runnable action) {
		// Blocks the calling thread until the action has run on the UI thread.
		Display.getDefault().syncExec(wrap(action));
	}

	private static Runnable wrap(final Runnable action) {
		return new Runnable() {
			public void run() {
				// Only RuntimeException is caught, so an Error still escapes. With runSynch, a
				// caught failure never reaches the caller.
				try {
					action.run();
				} catch (RuntimeException e) {
					log.log(Level.WARNING, "Action failed: " + action, e);
				}
			}
		};
	}
}
