/*
 * Carries no data; listeners tell which panel is wanted only by the event's class.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

/**
 * Asks the main window to show a task panel (backup, restore, settings, history, destinations, friends); each panel
 * names its own subclass (TaskPanel.getEventClass()).
 */
public class TaskEvent extends Event {

	private static final long serialVersionUID = 1L;

	public TaskEvent(Object source) {
		super(source);
	}
}
