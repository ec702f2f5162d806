package com.ixlatra.desktop.model;

import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;

/**
 * The model of this computer's backup stats to one destination, as the service last sent them.
 */
public class BackupClientStatsModel extends Model {

	private BackupClientStats stats;

	public void setStats(BackupClientStats stats) {
		this.stats = stats;
		notifyUpdate();
	}

	/** The backup set's progress in these stats; null before any stats came. */
	public FileTodoStats getFileTodoStats(long backupSetId) {
		return stats != null ? stats.getFileTodoStats(backupSetId) : null;
	}
}
