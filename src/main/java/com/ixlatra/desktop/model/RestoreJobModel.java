package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.path.Path;

/**
 * One restore job of the service's queue, with the stats the service last sent for it (none yet: null).
 */
public class RestoreJobModel extends Model {

	private RestoreJob job;
	private RestoreStats stats;

	public RestoreJobModel(RestoreJob job) {
		this.job = job;
	}

	public RestoreJob getJob() {
		return job;
	}

	/** The job as the service sent it again (canceled, say). */
	void setJob(RestoreJob job) {
		this.job = job;
		notifyUpdate();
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

	public long getId() {
		return job.getRestoreId();
	}

	/** The folder the files go to (null or blank: their original place). */
	public String getRestorePath() {
		return job.getRestorePath();
	}

	/** The top folders and files of the job, comma separated. */
	public String getFileListString() {
		StringBuilder b = new StringBuilder();
		for (Path p : job.getAllTopLevelPaths()) {
			if (b.length() > 0) {
				b.append(", ");
			}
			b.append(p.getName());
		}
		return b.toString();
	}

	/** The computer restored from (a model of its guid alone while the computer list does not name it). */
	public ComputerModel getTarget() {
		return computer(job.getTargetId());
	}

	/** The computer whose files are restored. */
	public ComputerModel getSource() {
		return computer(job.getSourceId());
	}

	private static ComputerModel computer(long guid) {
		ComputerModel cm = AppModel.getInstance().getComputer(guid);
		return cm != null ? cm : new ComputerModel(new Computer(guid));
	}

	public boolean isRestoring() {
		return stats != null && stats.isRestoring();
	}

	public boolean isCompleted() {
		return stats != null && stats.isCompleted();
	}

	/** 0..1; 0 until stats come. */
	public double getCompletionRatio() {
		return stats != null ? stats.getCompletionRatio() : 0;
	}

	public int getNumFilesToRestore() {
		return stats != null ? stats.getNumFilesToRestore() : 0;
	}

	public int getNumFilesRestored() {
		return stats != null ? stats.getNumFilesRestored() : 0;
	}

	public long getNumBytesToRestore() {
		return stats != null ? stats.getNumBytesToRestore() : 0;
	}

	public long getNumBytesRestored() {
		return stats != null ? stats.getNumBytesRestored() : 0;
	}
}
