/*
 * Carries the stats of a restore, as the service sent them, to listeners that show its progress.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.event.Event;

/**
 * The service sent the stats of a restore.
 */
public class RestoreStatsEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final RestoreStats restoreStats;

	public RestoreStatsEvent(Object source, RestoreStats restoreStats) {
		super(source);
		this.restoreStats = restoreStats;
	}

	public RestoreStats getRestoreStats() {
		return restoreStats;
	}
}
