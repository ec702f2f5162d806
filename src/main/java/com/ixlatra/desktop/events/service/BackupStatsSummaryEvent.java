/*
 * Carries the service's backup stats summary to listeners, unchanged from the constructor.
 */
package com.ixlatra.desktop.events.service;

import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.event.Event;

/**
 * The service sent the summary of the backup stats.
 */
public class BackupStatsSummaryEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final BackupStatsSummary stats;

	public BackupStatsSummaryEvent(Object source, BackupStatsSummary stats) {
		super(source);
		this.stats = stats;
	}

	public BackupStatsSummary getBackupStatsSummary() {
		return stats;
	}
}
