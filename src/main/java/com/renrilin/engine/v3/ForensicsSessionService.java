/*
 * Owns the one live ForensicsSession and builds, schedules and tears it down as forensics turns on
 * and off. Enabled-state events from the settings service and a ServiceReadyEvent arrive through
 * the two event buses, which startUp subscribes to. The session and its id are built lazily under
 * sessionLock from the forensics plan uid and a destination guid derived from the data ingest
 * address. When forensics is turned off, the session is torn down and the backup session and plan
 * data stored under its old id are removed from local storage.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.event.ServiceReadyEvent;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.engine.v3.datasession.ForensicsSession;
import com.renrilin.engine.v3.datasession.ForensicsSessionId;
import com.renrilin.engine.v3.forensics.ForensicsDestinationGuidGenerator;
import com.renrilin.engine.v3.forensics.ForensicsRunner;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Optional;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class ForensicsSessionService extends AbstractIdleService implements IForensicsSessionService {

    private final static Logger log = LoggerFactory.getLogger(ForensicsSessionService.class);

    private final IForensicsSettingsService forensicsSettingsService;
    private final IForensicsLocalStorageService forensicsLocalStorageService;
    private final DataPipeService dataPipeService;
    private final EventBus engineEventBus;
    private final EventBus systemEventBus;
    private final ILocalStorageService localStorageService;

    /**
     * Guards dataSessionId and forensicsSession together, so readers never see one set without the
     * other.
     */
    private Object sessionLock = new Object();

    @GuardedBy("sessionLock")
    private ForensicsSessionId dataSessionId = null;
    @GuardedBy("sessionLock")
    private ForensicsSession forensicsSession = null;

    @Inject
    ForensicsSessionService(IForensicsSettingsService forensicsSettingsService,
            IForensicsLocalStorageService forensicsLocalStorageService,
            ILocalStorageService localStorageService,
            DataPipeService dataPipeService,
            @Named("v3Engine") EventBus engineEventBus,
            EventBus systemEventBus) {
        super();
        this.forensicsSettingsService = forensicsSettingsService;
        this.localStorageService = localStorageService;
        this.dataPipeService = dataPipeService;
        this.forensicsLocalStorageService = forensicsLocalStorageService;
        this.engineEventBus = engineEventBus;
        this.systemEventBus = systemEventBus;
    }

    @Override
    protected void startUp() throws TimeoutException {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();
        engineEventBus.register(this);
        systemEventBus.register(this);
        // Registers this service as a dependent of the forensics local storage service, which
        // startUp does after subscribing to both buses.
        forensicsLocalStorageService.addDependentService(this);
        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();
        engineEventBus.unregister(this);
        systemEventBus.unregister(this);
        // Unsubscribing first keeps a late enable event from starting a new session after the
        // current one has been torn down.
        stopForensicsRunner();
        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    /**
     * Returns empty once the service is no longer running. Otherwise it builds the session on
     * first use and can still return empty when no forensics plan uid is available.
     */
    @Override
    public Optional<ForensicsSession> getForensicsSession() {
        synchronized (sessionLock) {
            if (!isRunning()) {
                log.info("Service has been shutdown. ForensicsSession unavailable.");
                return Optional.empty();
            } else if (forensicsSession == null) {
                cacheForensicsSession();
            }
            return Optional.ofNullable(forensicsSession);
        }
    }

    @Subscribe
    public void onForensicsEnabledEvent(ForensicsSettingsService.ForensicsEnabledChangedEvent event) {
        if (event.isEnabled()) {
            try {
                startForensicsRunner();
            } catch (Exception e) {
                log.warn("Unexpected problem starting forensics runner: {}", e);
            }
        } else {
            final DataSessionId previousDataSessionId = dataSessionId;
            stopForensicsRunner();
            cleanV3BackupState(previousDataSessionId);
        }
    }

    @Subscribe
    public void handleServiceReadyEvent(ServiceReadyEvent event) {
        // Runs the same start path as an enable event, so a session can be scheduled at service
        // readiness without any settings change.
        startForensicsRunner();
    }

    /**
     * Each call schedules one more processing interval on the cached session. When forensics is
     * disabled, or no session can be built, any existing session is cleared and torn down instead.
     */
    private void startForensicsRunner() {
        synchronized (sessionLock) {
            if (forensicsSettingsService.isForensicsEnabled()) {
                if (forensicsSession == null) {
                    cacheForensicsSession();
                }
                if (forensicsSession != null) {
                    log.trace("Scheduling the next forensics processing interval");
                    forensicsSession.scheduleNextProcessingInterval();
                } else {
                    log.info("Unable to cache forensics session, stopping forensics runner");
                    stopForensicsRunner();
                }
            } else {
                log.debug("Forensics no longer enabled, stopping forensics runner");
                stopForensicsRunner();
            }
        }
    }

    /**
     * Clears both fields under the lock and calls tearDown on the old session afterwards. When
     * called from startForensicsRunner, the outer synchronized block still holds sessionLock
     * during tearDown, because Java monitors are reentrant.
     */
    private void stopForensicsRunner() {
        ForensicsSession previousSession = null;
        synchronized (sessionLock) {
            previousSession = forensicsSession;
            forensicsSession = null;
            dataSessionId = null;
        }
        if (previousSession != null) {
            log.debug("Tearing down ForensicsSession={}", previousSession);
            previousSession.tearDown();
        }
    }

    /**
     * A null id means no session existed, so there is nothing to remove. Otherwise the backup
     * session derived from the id and the plan data for its plan uid are both deleted.
     */
    private void cleanV3BackupState(DataSessionId previousDataSessionId) {
        if (previousDataSessionId != null) {
            BackupSessionId backupSessionId = new BackupSessionId(previousDataSessionId);
            localStorageService.backupSessionRemove(backupSessionId);
            localStorageService.planDataRemove(previousDataSessionId.getPlanUid());
        }
    }

    /**
     * Callers hold sessionLock. With no plan uid, both fields are left untouched and stay null.
     * dataSessionId must be assigned before buildForensicsSession, because that method reads the
     * field rather than taking it as an argument.
     */
    private void cacheForensicsSession() {
        Optional<PlanUid> forensicsPlan = forensicsSettingsService.getForensicsPlanUid();
        if (!forensicsPlan.isPresent()) {
            log.debug("Unable to assign ForensicsSession: PlanUid unavailable, which is normal when forensics is disabled.");
            return;
        }
        String disURL = forensicsSettingsService.getDataIngestServiceAddress();
        dataSessionId = new ForensicsSessionId(forensicsPlan.get(),
                DestinationGuid.of(ForensicsDestinationGuidGenerator.generateId(disURL)));
        forensicsSession = buildForensicsSession();
    }

    /**
     * Package-private and reads dataSessionId from the field. The forensics pipe is ensured before
     * the runner that uses dataPipeService is created. The three empty Optionals are passed for
     * constructor arguments this service does not supply.
     */
    ForensicsSession buildForensicsSession() {
        dataPipeService.ensureForensicsPipe();
        ForensicsRunner forensicsRunner = new ForensicsRunner(dataPipeService, forensicsLocalStorageService);
        return new ForensicsSession(dataSessionId,
                forensicsSettingsService,
                forensicsLocalStorageService,
                localStorageService,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                forensicsRunner);
    }

}
