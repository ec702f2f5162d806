package com.ixlatra.desktop.actions;

/**
 * A user action of the desktop, run on the UI thread through {@link com.renrilin.swt.util.ActionManager}.
 */
public abstract class AbstractAction implements Runnable {

	public abstract void run();

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
