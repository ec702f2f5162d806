/*
 * Runs as a system check on a period read from the desktop properties, and does nothing until go
 * is called or after stop. Each check asks the service for the stats of every active destination
 * and source not already awaiting an answer. A guid joins its waiting set when asked and leaves it
 * when receiveTarget or receiveSource reports the answer.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.HashSet;
import java.util.Set;

/**
 * While running, asks the service every period for the stats of the backups in progress (to the destinations and
 * from the sources the collection names active); a pair is asked again only once its last answer came.
 */
public class BackupStatsPoller implements ISystemCheck {

	private final Services services;
	private final BackupStatsCollection stats;
	private final long period;
	private volatile boolean running;
	private final Set<Long> waitingTargets = new HashSet<Long>();
	private final Set<Long> waitingSources = new HashSet<Long>();

	public BackupStatsPoller(Services services, BackupStatsCollection stats, DesktopProperties props) {
		this.services = services;
		this.stats = stats;
		this.period = props.getPollerPeriod(BackupStatsPoller.class.getName());
	}

	public void go() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public synchronized void receiveTarget(long targetGuid) {
		waitingTargets.remove(targetGuid);
	}

	public synchronized void receiveSource(long sourceGuid) {
		waitingSources.remove(sourceGuid);
	}

	public long getDelay() {
		return period;
	}

	public boolean performCheck() {
		if (running && services != null && services.isConnected()) {
			// The active sets come as copies, so they can change while this loop runs.
			for (long guid : stats.getActiveTargets()) {
				if (ask(waitingTargets, guid)) {
					services.getBackupStats(guid);
				}
			}
			for (long guid : stats.getActiveSources()) {
				if (ask(waitingSources, guid)) {
					services.getSourceBackupStats(guid);
				}
			}
		}
		// True in every case, including when nothing was asked.
		return true;
	}

	private synchronized boolean ask(Set<Long> waiting, long guid) {
		// Set.add returns true only for a guid not yet waiting, so one call both marks the guid
		// and allows a single request.
		return waiting.add(guid);
	}
}
