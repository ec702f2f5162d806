/*
 * Keeps the latest alert list under the object's lock. An update replaces the whole list, and a
 * null update leaves it empty. Readers get a copy, so later updates never change a list already
 * handed out.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.IAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's alerts for the user, newest list as the service last sent it.
 */
public class AlertsListModel extends Model {

	private final List<IAlert> alerts = new ArrayList<IAlert>();

	/**
	 * Replaces the alerts (observers are told by the caller, notifyUpdate).
	 */
	public synchronized void updateMessages(List<IAlert> newAlerts) {
		alerts.clear();
		if (newAlerts != null) {
			alerts.addAll(newAlerts);
		}
	}

	public synchronized List<IAlert> getAlerts() {
		return new ArrayList<IAlert>(alerts);
	}
}
