package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

/**
 * Maintains an in-memory state of current {@link BackupSession} objects.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class BackupSessionStateService extends AbstractIdleService implements IAuthorizedService {

    private static final Logger log = LoggerFactory.getLogger(BackupSessionStateService.class, "V3E::");

    private final IPlanNetworkService planNetworkService;
    private final ILocalStorageService localStorageService;

    /**
     * Locking this instance, also locks all BackupSession objects.
     */
    @GuardedBy("this")
    private final Map<BackupSessionId, BackupSession> backupSessions;
    /**
     * Invariant: every id in backupSessions is also listed in this index under its plan uid.
     * putIfAbsent and removeBackupSession update both maps inside one lock on this.
     */
    @GuardedBy("this")
    private final Map<PlanUid, Set<BackupSessionId>> plansToBackupSessions;
    /**
     * Why a destination is out of space, as the backup client last heard it; no entry: it has space.
     */
    @GuardedBy("this")
    private final Map<DestinationGuid, OutOfSpaceStats> outOfSpaceStats = new HashMap<>();

    @Inject
    BackupSessionStateService(
        IPlanNetworkService planNetworkService,
        ILocalStorageService localStorageService,
        IForensicsLocalStorageService forensicsLocalStorageService) {

        log.debug("Constructed");
        this.planNetworkService = planNetworkService;
        this.localStorageService = localStorageService;
        // Plain HashMaps; every access has to hold this instance's lock.
        this.backupSessions = new HashMap<>();
        this.plansToBackupSessions = new HashMap<>();
    }

    @Override
    public void startUp() throws TimeoutException {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();

        // Throws TimeoutException if the plan network service is not running within 30 s, which
        // fails startup before this service registers as a dependent of local storage.
        planNetworkService.awaitRunning(30, TimeUnit.SECONDS);

        // Manually add this service to the dependency chain of the local storage service
        localStorageService.addDependentService(this);

        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    public void shutDown() {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();

        final List<BackupSession> copy;
        // Snapshot and clear under the lock, then tear down outside it, so tearDown never runs
        // while holding the monitor that guards every session. From here on, lookups return
        // nothing.
        synchronized (this) {
            copy = Lists.newArrayList(backupSessions.values());
            backupSessions.clear();
            plansToBackupSessions.clear();
        }

        for (final BackupSession backupSession : copy) {
            backupSession.tearDown();
        }

        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    /**
     * @return a copy of the {@link BackupSessionId} set managed by this service
     * @see #getBackupSession(BackupSessionId)
     */
    public synchronized Set<BackupSessionId> getAllBackupSessionIds() {
        return new HashSet<>(backupSessions.keySet());
    }

    /**
     * Remove {@link BackupSession} and teardown.
     *
     * @param backupSessionId
     * @return true if removed, false otherwise
     */
    public boolean removeBackupSession(BackupSessionId backupSessionId) {
        boolean removed = false;

        BackupSession backupSession;
        // Both maps change in one lock. An emptied per-plan set stays in the index.
        synchronized (this) {
            backupSession = backupSessions.remove(backupSessionId);
            Set<BackupSessionId> ids = plansToBackupSessions.get(backupSessionId.getPlanUid());
            if (ids != null) {
                removed = ids.remove(backupSessionId);
            }
        }

        // Only teardown if found.
        if (backupSession != null) {
            // True whenever either map held the id, even if the plan index did not.
            removed = true;

            // Tear down outside the lock.
            backupSession.tearDown();
        }
        return removed;
    }

    /**
     * Note: Do not acquire locks on {@link BackupSession} objects returned by
     * this method. If you need to lock multiple objects lock the instance of this
     * class then the other instances.
     *
     * @param backupSessionId
     */
    public synchronized Optional<BackupSession> getBackupSession(BackupSessionId backupSessionId) {
        // Lock order is this service first, then the session. Taking them the other way round can
        // deadlock against methods synchronized here.
        return Optional.ofNullable(backupSessions.get(backupSessionId));
    }

    /**
     * @return non-null. Set with all BackupSession instances where
     * {@link BackupSession#getId#getDestinationGuid()} equals the given argument.
     */
    public synchronized Set<BackupSession> getBackupSessionsForDestination(final DestinationGuid dest) {
        Set<BackupSession> sessions = new HashSet<>();
        for (final BackupSession session : backupSessions.values()) {
            if (session.getId().getDestinationGuid().equals(dest)) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * Convenience method for returning all {@link BackupSessionId} instances associated
     * with the given {@link PlanUid}
     *
     * @see #getBackupSessionIds(Set)
     */
    public synchronized Set<BackupSessionId> getBackupSessionIds(PlanUid planUid) {
        // Nested synchronized call; the monitor is reentrant.
        return getBackupSessionIds(Sets.newHashSet(planUid));
    }

    /**
     * @param planUids
     * @return set of {@link BackupSessionId} instances that match one of the plans.
     * @see #getBackupSessionIds(PlanUid)
     */
    public synchronized Set<BackupSessionId> getBackupSessionIds(Set<PlanUid> planUids) {
        final Set<BackupSessionId> backupSessionIds = new HashSet<>();
        for (final PlanUid planUid : planUids) {
            final Set<BackupSessionId> backupSessionIdsForPlans = plansToBackupSessions.get(planUid);
            if (backupSessionIdsForPlans != null) {
                backupSessionIds.addAll(backupSessionIdsForPlans);
            }
        }
        return backupSessionIds;
    }

    /**
     * Adds the given BackupSession returning the BackupSession for the session id. If a BackupSession already exists with
     * the same session id, the original BackupSession is returned.
     *
     * @param backupSession
     * @return {@link BackupSession} instance managed by this service.
     */
    synchronized BackupSession putIfAbsent(BackupSession backupSession) {
        final BackupSessionId backupSessionId = backupSession.getId();
        // The existing instance wins. The argument is neither stored nor torn down, so callers
        // must use the returned instance.
        if (backupSessions.containsKey(backupSessionId)) {
            log.debug("BackupSession already exists, returning existing. {}", backupSessionId);
            return backupSessions.get(backupSessionId);
        }

        // Used for fast lookups by plan. See #getBackupSessionIds(PlanUid)
        final PlanUid planUid = backupSessionId.getPlanUid();
        Set<BackupSessionId> backupSessionsForPlan = plansToBackupSessions.get(planUid);
        if (backupSessionsForPlan == null) {
            backupSessionsForPlan = new HashSet<>();
            plansToBackupSessions.put(planUid, backupSessionsForPlan);
        }

        log.info("Adding new BackupSession. {}", backupSessionId);
        backupSessionsForPlan.add(backupSessionId);
        backupSessions.put(backupSessionId, backupSession);

        return backupSession;
    }

    /**
     * @param backupSessionId
     * @return the time of the scheduled backup for the given session, or -1 if no session is found.
     */
    public synchronized long getScheduledBackupTimestamp(BackupSessionId backupSessionId) {
        final Optional<BackupSession> backupSessionRef = getBackupSession(backupSessionId);
        if (!backupSessionRef.isPresent()) {
            log.warn("No BackupSession found for {}", backupSessionId);
            // -1 is the not-found sentinel; callers must check for it before treating the value as
            // a time.
            return -1;
        }
        final BackupSession backupSession = backupSessionRef.get();
        return backupSession.getScheduledExecutionTimestamp();
    }

    /**
     * Returns count of {@link #getAllBackupSessionIds()}
     */
    int getBackupSessionIdCount() {
        return backupSessions.keySet().size();
    }

	public synchronized void setShouldCheckForExcludedFiles(final Set<PlanUid> planUids) {
		// Each local storage write happens while holding this lock. A failed write is logged, and
		// the loop moves on to the next session.
		final Set<BackupSessionId> backupSessionIds = getBackupSessionIds(planUids);

		for (final BackupSessionId backupSessionId : backupSessionIds) {
			log.debug("{} marking should check for excluded files on next backup", backupSessionId);
			final boolean putResult = localStorageService.backupSessionDataPutShouldCheckForExcludedFiles(backupSessionId, true);
			if(!putResult) {
				log.warn("{} failed to mark should check for excluded files on next backup", backupSessionId);
			}
		}
	}

	public synchronized OutOfSpaceStats getOutOfSpaceStats(final DestinationGuid dest) {
		return outOfSpaceStats.get(dest);
	}

	/**
	 * Keeps (null: clears) the destination's out-of-space state and marks its sessions DESTINATION_OUT_OF_SPACE
	 * while it lasts.
	 */
	public synchronized void setOutOfSpaceStats(final DestinationGuid dest, final OutOfSpaceStats stats) {
		if (stats == null) {
			outOfSpaceStats.remove(dest);
		} else {
			outOfSpaceStats.put(dest, stats);
		}
		for (final BackupSession session : getBackupSessionsForDestination(dest)) {
			if (stats != null && !session.isDestinationOutOfSpace()) {
				session.addStatus(AbstractDataSession.Status.DESTINATION_OUT_OF_SPACE);
			} else if (stats == null && session.isDestinationOutOfSpace()) {
				session.removeStatus(AbstractDataSession.Status.DESTINATION_OUT_OF_SPACE);
			}
		}
	}
}
