/*
 * Keeps backup stats models for each computer in two maps, one for destinations and one for
 * sources, plus two sets of the computers backing up now. A lookup makes an empty model on first
 * request, so callers observe the same model before and after stats arrive. setBackupStats files
 * incoming stats by comparing their source with this computer's guid. cleanup drops entries for
 * computers no longer listed and queues their emptied models on the poller.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.renrilin.backup.save.BackupStats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The backup stats the desktop shows: one model per destination (this computer backs up to it, keyed by its guid)
 * and one per source (it backs up to this computer, keyed by its guid), and the ones backing up now (the pollers ask
 * for their stats).
 */
public class BackupStatsCollection {

	private static BackupStatsCollection instance;

	private final Map<Long, BackupStatsModel> targets = new HashMap<Long, BackupStatsModel>();
	private final Map<Long, BackupStatsModel> sources = new HashMap<Long, BackupStatsModel>();
	private final Set<Long> activeTargets = new HashSet<Long>();
	private final Set<Long> activeSources = new HashSet<Long>();

	public BackupStatsCollection() {
		// Each new collection becomes the one getInstance returns, replacing any earlier one.
		instance = this;
	}

	public static BackupStatsCollection getInstance() {
		return instance;
	}

	/**
	 * The stats of backing up to the target (an empty model until they come).
	 */
	public synchronized BackupStatsModel getTargetBackupStats(long targetGuid) {
		return get(targets, targetGuid);
	}

	/**
	 * The stats of the source backing up to this computer (an empty model until they come).
	 */
	public synchronized BackupStatsModel getSourceBackupStats(long sourceGuid) {
		return get(sources, sourceGuid);
	}

	/**
	 * Callers hold the collection's lock, because the HashMaps are not synchronized themselves.
	 */
	private static BackupStatsModel get(Map<Long, BackupStatsModel> map, long guid) {
		BackupStatsModel m = map.get(guid);
		if (m == null) {
			m = new BackupStatsModel();
			map.put(guid, m);
		}
		return m;
	}

	public synchronized void addTarget(long targetGuid) {
		activeTargets.add(targetGuid);
	}

	public synchronized void removeTarget(long targetGuid) {
		activeTargets.remove(targetGuid);
	}

	public synchronized void addSource(long sourceGuid) {
		activeSources.add(sourceGuid);
	}

	public synchronized void removeSource(long sourceGuid) {
		activeSources.remove(sourceGuid);
	}

	/** The destinations this computer backs up to now. */
	public synchronized Set<Long> getActiveTargets() {
		// A copy, so pollers can iterate while add and remove change the set.
		return new HashSet<Long>(activeTargets);
	}

	/** The sources backing up to this computer now. */
	public synchronized Set<Long> getActiveSources() {
		return new HashSet<Long>(activeSources);
	}

	/**
	 * Puts the stats in the model of their pair: stats whose source is this computer are a destination's, the others a
	 * source's. The model tells its observers.
	 */
	public void setBackupStats(BackupStats stats, ComputerListModel computers) {
		ComputerModel me = computers.getMyComputer();
		// Until the list names this computer, all stats are filed as a source's. Example: own guid
		// 7. Stats from 7 to 9 go to the destination model for 9, and stats from 5 to 7 go to the
		// source model for 5.
		boolean toTarget = me != null && stats.getSourceId() == me.getGuid();
		BackupStatsModel model;
		synchronized (this) {
			model = toTarget ? get(targets, stats.getTargetId()) : get(sources, stats.getSourceId());
		}
		// The model is updated, and its observers notified, after the collection's lock is
		// released.
		model.setStats(stats);
	}

	/**
	 * Drops the stats of computers no longer in the list; their models are emptied and their observers told through
	 * the poller.
	 */
	public void cleanup(ComputerListModel computers, ModelNotifyPoller poller) {
		synchronized (this) {
			cleanup(targets, activeTargets, computers, poller);
			cleanup(sources, activeSources, computers, poller);
		}
	}

	private static void cleanup(Map<Long, BackupStatsModel> map, Set<Long> active, ComputerListModel computers,
		ModelNotifyPoller poller) {
		for (Iterator<Map.Entry<Long, BackupStatsModel>> i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Long, BackupStatsModel> e = i.next();
			// The entry's computer is gone from the list. The entry leaves the map and the active
			// set, and its model is emptied without notice and handed to the poller to notify
			// later.
			if (computers.getComputer(e.getKey()) == null) {
				// Removing through the iterator keeps the loop over the entry set valid.
				i.remove();
				active.remove(e.getKey());
				e.getValue().clear();
				poller.add(e.getValue());
			}
		}
	}
}
