/*
 * Drives periodic stats requests for active restore jobs. go and stop switch polling on and off.
 * performCheck asks the service about each active job that is not already waiting. receive clears
 * a job's waiting mark so the next check asks again.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.HashSet;
import java.util.Set;

/**
 * While running, asks the service every period for the stats of the restore jobs still going in the queue; a job is
 * asked again only once its last answer came (receive).
 */
public class RestoreStatsPoller implements ISystemCheck {

	private final Services services;
	private final RestoreJobQueueModel queue;
	private final long period;
	private volatile boolean running;
	/**
	 * Restore ids asked for and not yet answered; add returns false for an id already present,
	 * which keeps each job to one request in flight.
	 */
	private final Set<Long> waiting = new HashSet<Long>();

	public RestoreStatsPoller(Services services, RestoreJobQueueModel queue, DesktopProperties props) {
		this.services = services;
		this.queue = queue;
		this.period = props.getPollerPeriod(RestoreStatsPoller.class.getName());
	}

	public void go() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public synchronized void receive(long restoreId) {
		waiting.remove(restoreId);
	}

	public long getDelay() {
		return period;
	}

	public boolean performCheck() {
		// Nothing is asked while stopped, without services, or while disconnected.
		if (running && services != null && services.isConnected()) {
			for (RestoreJobModel job : queue.getJobs()) {
				if (job.isActive() && ask(job.getRestoreId())) {
					services.getRestoreStats(job.getJob().getSourceId(), job.getJob().getTargetId());
				}
			}
		}
		return true;
	}

	private synchronized boolean ask(long restoreId) {
		return waiting.add(restoreId);
	}
}
