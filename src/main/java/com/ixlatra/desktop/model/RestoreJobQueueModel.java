package com.ixlatra.desktop.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service's restore queue: one model per job (by restore id) in the order the service sent them.
 */
public class RestoreJobQueueModel extends Model {

	private final Map<Long, RestoreJobModel> jobs = new LinkedHashMap<Long, RestoreJobModel>();

	/**
	 * Replaces the queue with the service's jobs; a job already known keeps its model (and its stats), which takes
	 * the job as sent now.
	 */
	public void setJobs(List<RestoreJob> newJobs, ComputerListModel computers) {
		synchronized (jobs) {
			Map<Long, RestoreJobModel> old = new LinkedHashMap<Long, RestoreJobModel>(jobs);
			jobs.clear();
			for (RestoreJob job : newJobs) {
				RestoreJobModel m = old.get(job.getRestoreId());
				if (m != null) {
					m.setJob(job);
				}
				jobs.put(job.getRestoreId(), m != null ? m : new RestoreJobModel(job));
			}
		}
		notifyUpdate();
	}

	/**
	 * Gives the stats to their job's model; stats of an unknown job are dropped.
	 */
	public void setRestoreStats(RestoreStats stats) {
		RestoreJobModel m;
		synchronized (jobs) {
			m = jobs.get(stats.getRestoreId());
		}
		if (m != null) {
			m.setStats(stats);
		}
	}

	public List<RestoreJobModel> getJobs() {
		synchronized (jobs) {
			return new ArrayList<RestoreJobModel>(jobs.values());
		}
	}
}
