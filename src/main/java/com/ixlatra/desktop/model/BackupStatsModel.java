/*
 * Holds the latest BackupStats for one backup pair, null until the first arrive. While empty, the
 * queries answer false, 0 or null. setStats replaces the stats and notifies observers at once.
 * clear empties the model silently and leaves notifying to the caller.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;

/**
 * The model of one backup pair's stats (this computer to a destination, or a source to this computer), as the
 * service last sent them; empty until the first stats come.
 */
public class BackupStatsModel extends Model {

	private BackupStats stats;

	/** Null while empty. */
	public BackupStats getStats() {
		return stats;
	}

	public void setStats(BackupStats stats) {
		this.stats = stats;
		// Observers are told on every call, even when the same stats arrive again.
		notifyUpdate();
	}

	/** Empties the model without telling its observers. */
	public void clear() {
		this.stats = null;
	}

	/** 0 while empty. */
	public long getManifestSize() {
		return stats != null ? stats.getManifestSize() : 0;
	}

	public boolean isEmpty() {
		return stats == null;
	}

	public boolean isBackingUp() {
		return stats != null && stats.isBackingUp();
	}

	public boolean isValidating() {
		return stats != null && stats.isValidating();
	}

	/** The backup is ready when the stats came and name no reason it is not. */
	public boolean isBackupReady() {
		// While empty, the answer is false (not ready), even though getBackupNotReadyCode then
		// also gives null.
		return stats != null && stats.getBackupNotReadyCode() == null;
	}

	/** Why the backup is not ready; null when it is, or while empty. */
	public BackupNotReadyCode getBackupNotReadyCode() {
		return stats != null ? stats.getBackupNotReadyCode() : null;
	}

	/** The backup set's progress in these stats; null while empty. */
	public FileTodoStats getFileTodoStats(long backupSetId) {
		return stats != null ? stats.getFileTodoStats(backupSetId) : null;
	}

	/** 0 while empty. */
	public long getLastBackupTimestamp() {
		return stats != null ? stats.getLastBackupTimestamp() : 0;
	}
}
