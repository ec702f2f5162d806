/*
 * An event with no data; its type alone tells the listener to leave the introduction.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.Event;

/**
 * The user clicked Next on an introduction page; the main window goes on to the login panel.
 */
public class NextClickEvent extends Event {

	private static final long serialVersionUID = 1L;

	public NextClickEvent(Object source) {
		super(source);
	}
}
