package com.ixlatra.desktop.events.service;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.Event;

/**
 * The service sent the backup stats of a source and target.
 */
public class BackupStatsEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final long targetId;
	private final long sourceId;
	private final BackupStats backupStats;

	public BackupStatsEvent(Object source, long targetId, long sourceId, BackupStats backupStats) {
		super(source);
		this.targetId = targetId;
		this.sourceId = sourceId;
		this.backupStats = backupStats;
	}

	public long getTargetId() {
		return targetId;
	}

	public long getSourceId() {
		return sourceId;
	}

	public BackupStats getBackupStats() {
		return backupStats;
	}
}
