/*
 * An immutable event recording that a restore stopped for a backup entity, carrying the restore
 * statistics and job at that point and whether the restore had begun.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

public class RestoreStoppedEvent extends ABackupEntityEvent
{
	private static final long serialVersionUID = 1367328402042262912L;

	private final RestoreStats restoreStats;
	private final RestoreJob restoreJob;
	/**
	 * Set once in the constructor from the caller's argument and returned unchanged by
	 * isRestoreStarted; nothing here derives it from the stats or the job.
	 */
	private final boolean restoreStarted;

	public RestoreStoppedEvent(
		IBackupEntity source,
		RestoreStats restoreStats,
		RestoreJob job,
		boolean restoreStarted)
	{
		super(source);
		this.restoreStats = restoreStats;
		this.restoreJob = job;
		this.restoreStarted = restoreStarted;
	}

	public RestoreStats getRestoreStats()
	{
		return this.restoreStats;
	}

	public RestoreJob getRestoreJob()
	{
		return this.restoreJob;
	}

	public boolean isRestoreStarted()
	{
		return restoreStarted;
	}
}
