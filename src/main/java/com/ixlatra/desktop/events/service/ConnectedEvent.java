/*
 * Reports the connection state to the service as a flag, read through isConnected().
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The desktop is connected to the service.
 */
public class ConnectedEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final boolean connected;

	public ConnectedEvent(Object source, boolean connected) {
		super(source);
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
