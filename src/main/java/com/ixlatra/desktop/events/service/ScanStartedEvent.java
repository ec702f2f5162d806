/*
 * An event with no data; its type alone reports that a scan began.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The service started a scan of the backup selection.
 */
public class ScanStartedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public ScanStartedEvent(Object source) {
		super(source);
	}
}
