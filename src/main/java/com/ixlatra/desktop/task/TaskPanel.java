/*
 * Base of the task panels: a subclass supplies the event class that asks for it, can refuse to be
 * replaced through hide, and gets onShow when shown. By default onShow lays the panel out again.
 */
package com.ixlatra.desktop.task;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel of the main window that a task button shows (MainWindow.showTask). Its id is the key of its task button
 * ("button_task_friends"...); {@link #getEventClass()} names the event that asks for it.
 */
public abstract class TaskPanel extends AppComposite implements IModelObserver {

	/**
	 * @param scrollable
	 *            whether the panel scrolls (the plain panels here do not; the flag is kept as the callers pass it)
	 */
	public TaskPanel(Composite parent, String id, boolean scrollable) {
		super(parent, id, SWT.NONE);
	}

	/**
	 * The event (a TaskEvent) that asks the main window to show this panel.
	 */
	@SuppressWarnings("rawtypes")
	public abstract Class getEventClass();

	/**
	 * Called before another panel is shown in place of this one.
	 * 
	 * @return false to stay (unsaved changes)
	 */
	public boolean hide() {
		return true;
	}

	/**
	 * Called when the panel is shown, with the event that asked for it (null when none).
	 */
	public void onShow(IEvent event) {
		// layout(true, true) marks every descendant as changed and lays them all out, so sizes are
		// recomputed through the whole tree.
		layout(true, true);
	}
}
