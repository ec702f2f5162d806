/*
 * Holds a report on the v3 engine in four lists: destination archive sizes, out-of-space records,
 * plan scan statistics and backup session statistics. The three nested classes are immutable
 * holders, set once by their constructors. The outer class has no constructor arguments and no
 * setters. A report is filled by adding to the lists its getters return, and readers get those
 * same mutable lists. toString joins everything into one line for logging.
 */
package com.renrilin.engine.v3.stats;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.v3.datasession.AbstractDataSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What the v3 engine knows of some plans and destinations at one moment: each destination's archive size and
 * out-of-space state, each plan's scan statistics and each of their backup sessions' statistics and state.
 */
public class V3EngineStatsSummary {

	/** A destination: the size of its archive as last known (-1: unknown). */
	public static class DestinationStatsSummary {
		private final DestinationGuid destinationGuid;
		/**
		 * Kept exactly as given; because -1 means unknown, code that sums or compares sizes must
		 * check for it first.
		 */
		private final long remoteArchiveSize;

		public DestinationStatsSummary(DestinationGuid destinationGuid, long remoteArchiveSize) {
			this.destinationGuid = destinationGuid;
			this.remoteArchiveSize = remoteArchiveSize;
		}

		public DestinationGuid getDestinationGuid() {
			return destinationGuid;
		}

		public long getRemoteArchiveSize() {
			return remoteArchiveSize;
		}

		@Override
		public String toString() {
			return "DestinationStatsSummary[" + destinationGuid + ", remoteArchiveSize=" + remoteArchiveSize + "]";
		}
	}

	/** A plan's scan statistics. */
	public static class PlanStatsSummary {
		private final PlanUid planUid;
		private final ScanStats scanStats;

		public PlanStatsSummary(PlanUid planUid, ScanStats scanStats) {
			this.planUid = planUid;
			this.scanStats = scanStats;
		}

		public PlanUid getPlanUid() {
			return planUid;
		}

		public ScanStats getScanStats() {
			return scanStats;
		}

		@Override
		public String toString() {
			return "PlanStatsSummary[" + planUid + ", " + scanStats + "]";
		}
	}

	/** A backup session: a copy of its statistics, whether it runs and its statuses. */
	public static class BackupSessionStatsSummary {
		private final BackupSessionId backupSessionId;
		private final SessionStats sessionStats;
		private final boolean active;
		/**
		 * Holds the caller's set itself, not a copy, so later changes to that set show through
		 * getStatus and toString.
		 */
		private final Set<AbstractDataSession.Status> status;

		public BackupSessionStatsSummary(BackupSessionId backupSessionId, SessionStats sessionStats, boolean active,
				Set<AbstractDataSession.Status> status) {
			this.backupSessionId = backupSessionId;
			this.sessionStats = sessionStats;
			this.active = active;
			this.status = status;
		}

		public BackupSessionId getBackupSessionId() {
			return backupSessionId;
		}

		public SessionStats getSessionStats() {
			return sessionStats;
		}

		public boolean isActive() {
			return active;
		}

		public Set<AbstractDataSession.Status> getStatus() {
			return status;
		}

		@Override
		public String toString() {
			return "BackupSessionStatsSummary[" + backupSessionId + ", active=" + active + ", status=" + status + ", "
					+ sessionStats + "]";
		}
	}

	/**
	 * Empty at creation and never replaced; the getters below hand out these same lists.
	 */
	private final List<DestinationStatsSummary> destinationStats = new ArrayList<>();
	private final List<OutOfSpaceStats> outOfSpaceStats = new ArrayList<>();
	private final List<PlanStatsSummary> planStats = new ArrayList<>();
	private final List<BackupSessionStatsSummary> backupSessionStats = new ArrayList<>();

	public List<DestinationStatsSummary> getDestinationStats() {
		return destinationStats;
	}

	public List<OutOfSpaceStats> getOutOfSpaceStats() {
		return outOfSpaceStats;
	}

	public List<PlanStatsSummary> getPlanStats() {
		return planStats;
	}

	public List<BackupSessionStatsSummary> getBackupSessionStats() {
		return backupSessionStats;
	}

	@Override
	public String toString() {
		// Each list prints through its elements' toString, so an empty report reads
		// destinations=[], outOfSpace=[] and so on.
		return "V3EngineStatsSummary[destinations=" + destinationStats + ", outOfSpace=" + outOfSpaceStats + ", plans="
				+ planStats + ", sessions=" + backupSessionStats + "]";
	}
}
