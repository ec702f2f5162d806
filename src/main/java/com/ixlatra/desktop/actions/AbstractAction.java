/*
 * Base of the desktop actions: each is both a Runnable and an event that names itself by its
 * simple class name and is its own source.
 */
package com.ixlatra.desktop.actions;

import com.renrilin.event.IEvent;

/**
 * A user action of the desktop, run on the UI thread through {@link com.renrilin.swt.util.ActionManager}. An action
 * that shows a panel is the event the panel is shown for (TaskPanel.onShow).
 */
public abstract class AbstractAction implements Runnable, IEvent {

	public abstract void run();

	public String getName() {
		return getClass().getSimpleName();
	}

	public Object getSource() {
		return this;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
