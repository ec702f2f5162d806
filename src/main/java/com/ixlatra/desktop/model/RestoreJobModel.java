package com.ixlatra.desktop.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * One restore job of the service's queue, with the stats the service last sent for it (none yet: null).
 */
public class RestoreJobModel extends Model {

	private final RestoreJob job;
	private RestoreStats stats;

	public RestoreJobModel(RestoreJob job) {
		this.job = job;
	}

	public RestoreJob getJob() {
		return job;
	}

	public long getRestoreId() {
		return job.getRestoreId();
	}

	public RestoreStats getStats() {
		return stats;
	}

	public void setStats(RestoreStats stats) {
		this.stats = stats;
		notifyUpdate();
	}

	/** Neither completed nor canceled. */
	public boolean isActive() {
		return !job.isCanceled() && (stats == null || !stats.isCompleted());
	}
}
