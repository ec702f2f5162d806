/*
 * Runs as a Guava idle service. startUp waits for the session state and data pipe services,
 * registers on the system event bus, and builds the sessions once. After that, every plan network
 * update or destination-ready event rebuilds the whole set. refreshSessions, pause and resume
 * share this service's lock, so the session set and the resume times change for one caller at a
 * time. A session calls back into schedule when its run ends, and schedule asks the schedule util
 * for the next time using the session and this service's interval.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.event.BackupV3ReadyEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3AddedEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3RemovedEvent;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Makes the backup sessions of the plan network: one for each plan and each v3 destination it backs up to, kept by
 * BackupSessionStateService and scheduled (BackupSessionScheduleUtil); sessions whose plan or destination has left
 * the network are removed. It runs again when the plan network changes or a destination becomes ready.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class BackupSessionControllerService extends AbstractIdleService implements IAuthorizedService {

	private static final Logger log = LoggerFactory.getLogger(BackupSessionControllerService.class, "V3E::");

	@PropertyContainer
	public static class Config {
		/**
		 * The value is read on every getBackupInterval call, so a change takes effect without a
		 * restart. The default of 15 minutes gives 900000 ms.
		 */
		@Property(name = "v3.backup.interval", defaultValue = "15", requiresRestart = false)
		@PropertyDescription("Minutes between the end of a plan's backup to a destination and its next one.")
		public static final TimeProperty BACKUP_INTERVAL = TimeProperty.create(TimeUnit.MINUTES);
	}

	private final BackupSessionStateService stateService;
	private final ILocalStorageService localStorageService;
	private final DataPipeService dataPipeService;
	private final IPlanNetworkService planNetworkService;
	private final EventBus systemEventBus;
	/**
	 * Created here rather than injected; getNextScheduledTimestamp gets this service back as its
	 * second argument so it can read the interval.
	 */
	private final IBackupSessionScheduleUtil scheduleUtil = new BackupSessionScheduleUtil();

	@Inject
	BackupSessionControllerService(BackupSessionStateService stateService, ILocalStorageService localStorageService,
			DataPipeService dataPipeService, IPlanNetworkService planNetworkService, EventBus systemEventBus) {
		this.stateService = stateService;
		this.localStorageService = localStorageService;
		this.dataPipeService = dataPipeService;
		this.planNetworkService = planNetworkService;
		this.systemEventBus = systemEventBus;
	}

	@Override
	protected void startUp() throws TimeoutException {
		// Each wait can throw TimeoutException after 30 s, which fails this service's start before
		// it registers or builds any session.
		stateService.awaitRunning(30, TimeUnit.SECONDS);
		dataPipeService.awaitRunning(30, TimeUnit.SECONDS);
		// Registered before the first refresh, so a plan network change during startup triggers
		// another refresh instead of being missed. Because refreshSessions is synchronized, the
		// two refreshes run one after the other.
		systemEventBus.register(this);
		refreshSessions();
		log.info("STARTED {}", getClass().getSimpleName());
	}

	@Override
	protected void shutDown() {
		systemEventBus.unregister(this);
		log.info("STOPPED {}", getClass().getSimpleName());
	}

	@Subscribe
	public void onPlanNetworksUpdated(PlanNetworkUpdatedEvent event) {
		refreshSessions();
	}

	@Subscribe
	public void onBackupReadyEvent(BackupV3ReadyEvent event) {
		// Every ready event rebuilds all sessions, which also reschedules the idle sessions of the
		// destination that just became ready.
		refreshSessions();
	}

	/** Whether the storage peer of the session's destination is ready (connected). */
	public boolean isRemotePeerConnected(BackupSessionId backupSessionId) {
		// A linear pass over the ready storage peers that matches on the destination guid alone.
		for (PeerConnectInfo storage : planNetworkService.getReadyStorage()) {
			if (backupSessionId.getDestinationGuid().equals(storage.getDestinationGuid())) {
				return true;
			}
		}
		return false;
	}

	/** The time (ms) between two backups of the plan. */
	public long getBackupInterval(PlanUid planUid) {
		// Every plan gets the same configured value, converted to ms at each call.
		return Config.BACKUP_INTERVAL.getMillis();
	}

	/** Schedules the session's next run. */
	void schedule(BackupSession session) {
		// Computes the time and sets it in one step. Called from refreshSessions, pause, resume,
		// and from the session itself when a run ends.
		session.scheduleAt(scheduleUtil.getNextScheduledTimestamp(session, this));
	}

	/** Pauses the session until it is resumed: a scheduled run moves to its (unreached) resume time. */
	public synchronized void pause(BackupSession session) {
		// Long.MAX_VALUE as the resume time keeps the session paused until resume sets the value
		// back to UNSET_TIME.
		session.getBackupSessionStats().setResumeTimestamp(Long.MAX_VALUE);
		if (session.isScheduled()) {
			schedule(session);
		}
	}

	/** Resumes the session (out of pause and recovery) and schedules its next run unless it runs now. */
	public synchronized void resume(BackupSession session) {
		session.getBackupSessionStats().setResumeTimestamp(SessionStats.UNSET_TIME);
		if (session.isInRecovery()) {
			session.removeStatus(AbstractDataSession.Status.IN_RECOVERY);
		}
		// An active session schedules itself when its run ends, so it is not scheduled here.
		if (!session.isActive()) {
			schedule(session);
		}
	}

	private synchronized void refreshSessions() {
		// One id for each plan and destination pair. For example, P1 with D1 and D2 plus P2 with
		// D1 gives P1/D1, P1/D2 and P2/D1; if P1/D1 and P3/D1 exist, P3/D1 is removed and P1/D2
		// and P2/D1 are added.
		Set<BackupSessionId> wanted = new HashSet<>();
		for (PlanUid planUid : planNetworkService.getAllPlanUids()) {
			for (DestinationGuid destination : planNetworkService.getDestinationsForPlan(planUid)) {
				wanted.add(new BackupSessionId(planUid, destination));
			}
		}
		// The existing sessions that no pair wants any more; they are removed before any new one
		// is made.
		Set<BackupSessionId> removed = new HashSet<>(stateService.getAllBackupSessionIds());
		removed.removeAll(wanted);
		for (BackupSessionId id : removed) {
			log.info("Removing backup session {}", id);
			stateService.removeBackupSession(id);
		}
		Set<BackupSessionId> added = new HashSet<>();
		for (BackupSessionId id : wanted) {
			Optional<BackupSession> existing = stateService.getBackupSession(id);
			if (!existing.isPresent()) {
				added.add(id);
			}
			// A new session goes in through putIfAbsent, and the session that call returns is the
			// one scheduled.
			BackupSession session = existing.isPresent() ? existing.get()
					: stateService.putIfAbsent(new BackupSession(id, localStorageService, dataPipeService, this,
							Optional.empty()));
			// Every idle session is scheduled, old ones included, so a refresh after a destination
			// becomes ready puts its idle sessions back on the schedule.
			if (session.isIdle()) {
				schedule(session);
			}
		}
		// The file activity service rescans the plans and loads the file activity of new sessions.
		if (!removed.isEmpty()) {
			// Removed ids are posted before added ones, and each event is posted only when its set
			// is not empty.
			systemEventBus.post(new BackupSessionsV3RemovedEvent(removed));
		}
		if (!added.isEmpty()) {
			systemEventBus.post(new BackupSessionsV3AddedEvent(added));
		}
	}
}
