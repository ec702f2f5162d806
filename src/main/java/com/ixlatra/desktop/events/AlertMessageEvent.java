/*
 * Carries the list of alerts the service sent, as given to the constructor, to listeners that show
 * them.
 */
package com.ixlatra.desktop.events;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.event.Event;

import java.util.List;

/**
 * The service sent its alerts.
 */
public class AlertMessageEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final List<IAlert> alerts;

	public AlertMessageEvent(Object source, List<IAlert> alerts) {
		super(source);
		this.alerts = alerts;
	}

	public List<IAlert> getAlerts() {
		return alerts;
	}
}
