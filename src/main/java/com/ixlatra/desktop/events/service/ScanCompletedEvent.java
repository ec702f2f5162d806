/*
 * An event with no data; its type alone reports that the scan ended.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The service's scan of the backup selection stopped.
 */
public class ScanCompletedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public ScanCompletedEvent(Object source) {
		super(source);
	}
}
