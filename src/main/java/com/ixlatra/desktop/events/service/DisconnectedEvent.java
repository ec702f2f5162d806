/*
 * An event with no data; its type alone reports that the connection dropped.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The connection to the service was lost.
 */
public class DisconnectedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public DisconnectedEvent(Object source) {
		super(source);
	}
}
