/*
 * Carries one set of backup stats together with the ids of the target and source they describe. A
 * flag tells whether the stats are of a destination or of a source backing up here.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.Event;

/**
 * The service sent the backup stats of a source and target.
 */
public class BackupStatsEvent extends Event {

	private static final long serialVersionUID = 1L;

	/**
	 * Both ids travel with the stats, so a listener can tell which target–source pair the numbers
	 * belong to.
	 */
	private final long targetId;
	private final long sourceId;
	private final BackupStats backupStats;

	private final boolean backupTarget;

	/**
	 * @param backupTarget
	 *            whether these are the stats of a destination (asked with getBackupStats(target)), else of a source
	 *            backing up to this computer
	 */
	public BackupStatsEvent(Object source, long targetId, long sourceId, BackupStats backupStats, boolean backupTarget) {
		super(source);
		this.backupTarget = backupTarget;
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

	public boolean isBackupTarget() {
		return backupTarget;
	}
}
