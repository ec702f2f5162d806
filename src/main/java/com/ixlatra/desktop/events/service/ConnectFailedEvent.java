/*
 * An event with no data; its type alone reports a failed connection attempt.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The desktop could not connect to the service.
 */
public class ConnectFailedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public ConnectFailedEvent(Object source) {
		super(source);
	}
}
