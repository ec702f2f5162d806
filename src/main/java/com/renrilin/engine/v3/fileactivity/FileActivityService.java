/*
 * Keeps a file-change monitor and a file-activity loader in step with the watched paths of the
 * current backup plans. On start it waits for the services it depends on, builds one shared
 * FileActivityHandler for both the monitor and the loader, then subscribes to the system and
 * engine event buses. It also schedules the first scans and loads activity for sessions that have
 * never completed a backup. Event handlers then recompute watched paths, reschedule or cancel plan
 * scans, and pass exclusion changes to the loader. The raw and condensed watched-path sets are
 * shared state, and both are changed only while holding the lock on currentWatchedPaths.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.ForensicsSettingsService;
import com.renrilin.engine.v3.IForensicsSessionService;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.event.RootPathsUpdateEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3AddedEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3RemovedEvent;
import com.renrilin.engine.v3.event.internal.HostSystemExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.ScanIntervalChangedEvent;
import com.renrilin.engine.v3.event.internal.SystemExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.UserExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.WatchedPathsChangedEvent;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.events.DirectoryRequiresScanEvent;
import com.renrilin.io.path.PathV3;
import com.renrilin.jna.inotify.JNAInotifyFileWatcherDriver;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.fsevents.FSEventsWatcherDriver;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanType;
import com.renrilin.util.IWatchPathsCondenser;
import com.renrilin.util.WatchPathsCondenser;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class FileActivityService extends AbstractIdleService implements IAuthorizedService {

    /**
     * The second argument is a tag added to this logger, so every message from this service
     * carries it.
     */
    private static final Logger log = LoggerFactory.getLogger(FileActivityService.class, "V3E::");

    private final ILocalStorageService localStorageService;
    private final V3EngineSettingsService settingsService;
    private final BackupSessionStateService backupSessionStateService;
    private final IPlanNetworkService planNetworkService;
    private final IForensicsSettingsService forensicsSettingsService;
    private final IForensicsSessionService forensicsSessionService;

    private final EventBus systemEventBus;
    private final EventBus engineEventBus;

    /**
     * Built in initialize, not in the constructor, so it is null until startUp runs; the event-bus
     * registration happens only after this and the loader are assigned.
     */
    private FileActivityMonitor monitor;
    private FileActivityLoader loader;

    /**
     * Holds the last observed value of planNetworkService.isNetworkUsingV3(), so a change from
     * non-V3 to V3 can be detected between plan-network updates.
     */
    private volatile AtomicBoolean v3PlanNetwork = new AtomicBoolean(false);

    /**
     * A single-thread scheduler wrapped as a Guava listening executor and handed to the
     * FileActivityHandler; shutDown stops it with shutdownNow and waits up to 10 seconds.
     */
    private ScheduledExecutorService eventNotificationExecutorService = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadScheduledExecutor(
                                new ThreadFactoryBuilder().setNameFormat("file-activity-eventnotify-%d")
                                     .build()));

    /**
     * Raw watched paths merged across all plans, taken from the settings service; replaced as a
     * whole in updateWatchPaths.
     */
    @GuardedBy("currentWatchedPaths")
    private final Set<PathV3> currentWatchedPaths;

    /**
     * Condensed form of currentWatchedPaths, which is what the monitor actually watches; it must
     * be kept derived from the raw set under the same lock.
     */
    @GuardedBy("currentWatchedPaths")
    private final Set<PathV3> currentCondensedWatchedPaths;
    /**
     * Turns the raw path set into the set handed to startWatching and stopWatching; injected so
     * tests can supply their own.
     */
    private final IWatchPathsCondenser watchPathsCondenser;


    /**
     * Injection entry point; delegates to the package-private constructor with a default
     * WatchPathsCondenser.
     */
    @Inject
    FileActivityService(ILocalStorageService localStorageService,
                        BackupSessionStateService backupSessionStateService,
                        IForensicsSessionService forensicsSessionService,
                        IPlanNetworkService planNetworkService,
                        V3EngineSettingsService settingsService,
                        EventBus systemEventBus,
                        @Named("v3Engine") EventBus engineEventBus,
                        IForensicsSettingsService forensicsSettingsService) {

        this(localStorageService,
             backupSessionStateService,
             forensicsSessionService,
             planNetworkService,
             settingsService,
             systemEventBus,
             engineEventBus,
             new WatchPathsCondenser(),
             forensicsSettingsService);

    }

    /**
     * Stores the collaborators and creates empty path sets; no monitor, loader or bus registration
     * exists until startUp.
     */
    FileActivityService(ILocalStorageService localStorageService,
                        BackupSessionStateService backupSessionStateService,
                        IForensicsSessionService forensicsSessionService,
                        IPlanNetworkService planNetworkService,
                        V3EngineSettingsService settingsService,
                        EventBus systemEventBus,
                        EventBus engineEventBus,
                        IWatchPathsCondenser watchPathsCondenser,
                        IForensicsSettingsService forensicsSettingsService) {

        this.localStorageService = localStorageService;
        this.settingsService = settingsService;
        this.backupSessionStateService = backupSessionStateService;
        this.forensicsSessionService = forensicsSessionService;
        this.planNetworkService = planNetworkService;
        this.forensicsSettingsService = forensicsSettingsService;

        this.systemEventBus = systemEventBus;
        this.engineEventBus = engineEventBus;
        this.currentWatchedPaths = Sets.newHashSet();
        this.currentCondensedWatchedPaths = Sets.newHashSet();
        this.watchPathsCondenser = watchPathsCondenser;
    }

    /**
     * Each awaitRunning waits up to 30 seconds, and a TimeoutException from any of them stops the
     * start-up before initialize runs, so no subscriptions or scans are set up.
     */
    @Override
    public void startUp() throws TimeoutException {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();

        //wait for all services this service is dependent on to start up fully
        this.localStorageService.awaitRunning(30, TimeUnit.SECONDS);
        this.settingsService.awaitRunning(30, TimeUnit.SECONDS);
        this.backupSessionStateService.awaitRunning(30, TimeUnit.SECONDS);
        this.forensicsSessionService.awaitRunning(30, TimeUnit.SECONDS);
        this.forensicsSettingsService.awaitRunning(30, TimeUnit.SECONDS);

        this.localStorageService.addDependentService(this);

        this.initialize();
        // The V3 flag is read after initialize, so the first plan-network update compares against
        // the state at start-up.
        v3PlanNetwork.set(planNetworkService.isNetworkUsingV3());

        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @VisibleForTesting
    void initialize() {
        // The same handler instance is shared by the monitor and the loader, so live changes and
        // bulk loads go through one handler.
        FileActivityHandler fileActivityHandler = this.initFileActivityHandler();
        this.monitor = this.initFileActivityMonitor(fileActivityHandler);
        this.loader = this.initFileActivityLoader(fileActivityHandler);

        // Registering after the monitor and loader are assigned keeps event callbacks from
        // reaching null fields.
        this.systemEventBus.register(this);
        this.engineEventBus.register(this);
        this.monitor.startUp();

        final Set<PlanUid> allPlanUids = this.planNetworkService.getAllPlanUids();

        // With no plans, one system-wide scan is scheduled instead of per-plan scans; otherwise
        // each plan adds its watched paths, gets its local plan data created, and gets a full scan
        // with delete checks.
        if (allPlanUids.isEmpty()) {
            this.monitor.scheduleImmediateSystemScan();
        } else {
            for (PlanUid planUid : allPlanUids) {
                this.currentWatchedPaths.addAll(settingsService.getWatchedPaths(planUid));
                this.localStorageService.planDataEnsureExists(planUid);
                this.monitor.schedulePlanScan(planUid, true, FileActivityMonitor.ScanStrategy.RESCHEDULE);
            }
        }

        // Condensed once here from the union of all plan paths; later changes recondense in
        // updateWatchPaths.
        this.currentCondensedWatchedPaths.addAll(this.watchPathsCondenser.condenseV3WatchPaths(this.currentWatchedPaths));

        // Picks sessions whose stats exist but whose last completed backup timestamp is zero or
        // negative, meaning no backup has completed; sessions with no stats at all are skipped.
        final Set<BackupSessionId> toLoad = backupSessionStateService.getAllBackupSessionIds().stream()
                .filter(id -> {
                    final LocalStorageResult<SessionStats> result = localStorageService.backupSessionDataGetBackupSessionStats(id);
                    return result.isPresent() &&
                            result.get().getLastCompletedBackupTimestamp() <= 0;
                })
                .collect(Collectors.toSet());

        // The loader is called only when at least one such session exists.
        if (!toLoad.isEmpty()) {
            log.info("File activity has not been loaded for {}, scheduling for load..", toLoad);
            this.loader.loadFileActivity(toLoad);
        }

    }

    /**
     * Builds the platform file watcher, a scanner wired to the settings service, and the
     * dependency bundle the monitor needs; getFileWatcherDriver can throw on an unsupported OS,
     * which then fails start-up.
     */
    FileActivityMonitor initFileActivityMonitor(final FileActivityHandler fileActivityHandler) {
        final FileUtilityService fileUtilityService = new FileUtilityService();
        final V3FileChangePublisher fileWatcher = new V3FileChangePublisher(this.getFileWatcherDriver());
        V3FileScanner fileScanner = new V3FileScanner();
        fileScanner.setFileUtilityService(fileUtilityService);
        fileScanner.setSettingsService(settingsService);

        FileActivityDependencies fileActivityDependencies = new FileActivityDependencies(
                this.systemEventBus,
                fileActivityHandler,
                new FileUtilityService(),
                this.forensicsSettingsService,
                this.localStorageService,
                this.planNetworkService,
                this.settingsService,
                fileScanner);

        return new FileActivityMonitor(fileWatcher, fileActivityDependencies);
    }

    /**
     * The loader only needs the shared handler.
     */
    FileActivityLoader initFileActivityLoader(final FileActivityHandler fileActivityHandler) {
        return new FileActivityLoader(fileActivityHandler);
    }

    /**
     * Passes both event buses and the notification executor so the handler can publish its results
     * asynchronously.
     */
    FileActivityHandler initFileActivityHandler() {
        return FileActivityHandler.of(this.localStorageService,
                this.backupSessionStateService,
                this.forensicsSessionService,
                this.planNetworkService,
                this.settingsService,
                this.engineEventBus,
                this.systemEventBus,
                this.eventNotificationExecutorService);
    }

    @Override
    public void shutDown() {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();

        // Unsubscribing first stops new events from reaching the loader or monitor while they are
        // torn down.
        this.systemEventBus.unregister(this);
        this.engineEventBus.unregister(this);
        this.loader.tearDown();
        this.monitor.shutDown();

        // shutdownNow interrupts any running notification task; a timeout or an interrupt while
        // waiting is only logged, and shutdown carries on.
        this.eventNotificationExecutorService.shutdownNow();
        try {
            boolean success = this.eventNotificationExecutorService.awaitTermination(10, TimeUnit.SECONDS);
            if (!success) {
                log.warn("FileActivityService waiting for executor to shutdown took too long. {}", this);
            }
        } catch (InterruptedException e) {
            log.warn("FileActivityService failed when waiting for executor to shutdown. {}", this, e);
        }
        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    /**
     * Rescans only the plans whose watched paths changed, forcing their scans to run now; no plans
     * are treated as removed. An empty changed list would lead to a system-wide scan in
     * updateWatchPaths.
     */
    @Subscribe
    public void onWatchedPathsChangedEvent(WatchedPathsChangedEvent event) {
        this.updateWatchPaths(event.getChangedPlanUids(),
                ImmutableList.of(),
                FileActivityMonitor.ScanStrategy.FORCE_RESCHEDULE_NOW);
    }

    /**
     * Each changed plan gets a full rescan with delete checks under the RESCHEDULE strategy, so
     * its scan is set up again with the new interval.
     */
    @Subscribe
    public void onScanIntervalChangedEvent(ScanIntervalChangedEvent event) {
        for (PlanUid planUid : event.getChangedPlanUids()) {
            this.rescheduleFullScan(planUid);
        }
    }

    /**
     * Plans are collected into a set so each is rescheduled once: three new sessions across two
     * plans give two rescheduled scans, while all three sessions go to the loader.
     */
    @Subscribe
    public void onBackupSessionsAddedEvent(BackupSessionsV3AddedEvent event) {
        Set<BackupSessionId> backupSessions = new HashSet<>();
        Set<PlanUid> plans = new HashSet<>();

        for (BackupSessionId id : event.getAddedBackupSessions()) {
            backupSessions.add(id);
            plans.add(id.getPlanUid());
        }
        log.debug("New BackupSessions, updating watched paths for plans={}", plans);
        for (PlanUid planUid : plans) {
            this.rescheduleFullScan(planUid);
        }

        this.loader.loadFileActivity(backupSessions);
    }

    /**
     * A plan's scan is cancelled only when no backup sessions remain for it; plans that still have
     * sessions keep their schedule.
     */
    @Subscribe
    public void onBackupSessionsRemovedEvent(BackupSessionsV3RemovedEvent event) {
        Set<PlanUid> affectedPlans = new HashSet<>();
        for (BackupSessionId bsid : event.getRemovedBackupSessions()) {
            affectedPlans.add(bsid.getPlanUid());
        }
        log.debug("BackupSession(s) removed, scan may need to be cancelled for plans={}", affectedPlans);
        for (PlanUid planUid : affectedPlans) {
            // Cancel scanning it if there are no sessions for it.
            Set<BackupSessionId> backupSessions = this.backupSessionStateService.getBackupSessionIds(planUid);
            if (backupSessions.isEmpty()) {
                this.cancelScan(planUid);
            }
        }
    }

    /**
     * Root-path changes go straight to the monitor without touching the watched-path sets.
     */
    @Subscribe
    public void onRootPathsUpdateEvent(RootPathsUpdateEvent event) {
        log.debug("Root paths have been updated. rootPaths={}", event.getRootPaths());
        this.monitor.updateRootPaths(event);
    }

    /**
     * Public entry for other components to load file activity for specific sessions through the
     * shared loader.
     */
    public void loadFileActivity(Set<BackupSessionId> sessions) {
        this.loader.loadFileActivity(sessions);
    }

    /**
     * Plans in both lists have their scans cancelled first, but only the plans list is rescanned
     * and has its sessions reset; removedPlans are only cancelled. The strategy is used only when
     * plans is non-empty, so callers with no plans may pass null.
     */
    @VisibleForTesting
    void updateWatchPaths(Collection<PlanUid> plans, Collection<PlanUid> removedPlans, FileActivityMonitor.ScanStrategy strategy) {
        // Captured before anything else so the later choice between a system scan and plan scans
        // depends only on the caller's list.
        final boolean noPlansAvailable = plans.isEmpty();
        // Union of updated and removed plans; a failed cancel is logged and processing continues.
        HashSet<PlanUid> plansToStop = new HashSet<>(plans);
        plansToStop.addAll(removedPlans);

        for (PlanUid planUid : plansToStop) {
            if (!this.monitor.cancelScheduledScan(planUid, true)) {
                log.info("Unable to cancel scheduled scan for plan={}, plans={}, removedPlans={}", planUid, plans, removedPlans);
            }
        }

        // Read before taking the lock, so the settings service is not called while holding it.
        Set<PathV3> currentSettingsServicePaths = this.settingsService.getAllWatchedPaths();

        synchronized (this.currentWatchedPaths) {

            // Removed paths are prior minus current and are only logged: prior {A,B} and settings
            // {B,C} give removed {A}.
            Set<PathV3> allPriorPaths = new HashSet<>(this.currentWatchedPaths);
            Set<PathV3> removedPaths = new HashSet<>(Sets.difference(allPriorPaths, currentSettingsServicePaths));

            this.currentWatchedPaths.clear();
            this.currentWatchedPaths.addAll(currentSettingsServicePaths);

            log.debug("Updated watched paths. current={}, prior={}, priorCondensed={}, removed={}, updatedPlans={}",
                    this.currentWatchedPaths, allPriorPaths, this.currentCondensedWatchedPaths, removedPaths, plans);

            // Stop watching the paths based on the previous collection of paths.
            monitor.stopWatching(Sets.newHashSet(this.currentCondensedWatchedPaths));

            // Every session of an updated plan is reset, since its stats were built against the
            // old path set; a session id with no session object is logged and skipped.
            for (PlanUid planUid : plans) {
                Set<BackupSessionId> backupSessionIds = backupSessionStateService.getBackupSessionIds(planUid);
                for (BackupSessionId backupSessionId : backupSessionIds) {
                    Optional<BackupSession> backupSessionRef = this.backupSessionStateService.getBackupSession(backupSessionId);
                    if (backupSessionRef.isPresent()) {
                        BackupSession backupSession = backupSessionRef.get();
                        log.debug("Watch paths updated, reset stats for backupsession={}", backupSession.getId());
                        backupSession.reset();
                    } else {
                        log.info("No BackupSession found for backupSessionId {}", backupSessionId);
                    }
                }
            }

            // The old condensed set was passed to stopWatching as a copy before this clear, so the
            // monitor did not receive a set that is then emptied and refilled here.
            this.currentCondensedWatchedPaths.clear();
            this.currentCondensedWatchedPaths.addAll(this.watchPathsCondenser.condenseV3WatchPaths(this.currentWatchedPaths));
            log.debug("Condened watch paths from raw PathSet. raw={}, condensed={}", this.currentWatchedPaths, this.currentCondensedWatchedPaths);
            // Watching restarts from the full new condensed set, not only from the paths that
            // changed.
            monitor.startWatching(this.currentCondensedWatchedPaths);

            // Scans are scheduled while still holding the lock, after watching has restarted,
            // without delete checks.
            if (noPlansAvailable) {
                this.monitor.scheduleImmediateSystemScan();
            } else {
                for (PlanUid planUid : plans) {
                    monitor.schedulePlanScan(planUid, false, strategy);
                }
            }
        }
    }

    /**
     * Full rescan with delete checks under the RESCHEDULE strategy.
     */
    private void rescheduleFullScan(final PlanUid planUid) {
        log.debug("Scheduling full scan for plan={}", planUid);
        this.monitor.schedulePlanScan(planUid, true, FileActivityMonitor.ScanStrategy.RESCHEDULE);
    }

    /**
     * The monitor's boolean result is ignored here.
     */
    private void cancelScan(final PlanUid planUid) {
        log.debug("Cancelling scan for plan={}", planUid);
        this.monitor.cancelScheduledScan(planUid, true);
    }

    /**
     * Forces the plan's scan to run now; the caller chooses whether deletes are checked.
     */
    public void rescheduleFullScanImmediately(final PlanUid planUid, final boolean checkForDeletes) {
        log.debug("Scheduling full scan now for plan={}", planUid);
        this.monitor.schedulePlanScan(planUid, checkForDeletes, FileActivityMonitor.ScanStrategy.FORCE_RESCHEDULE_NOW);
    }

    /**
     * Scans just the given paths without delete checks; also used for watcher events that ask for
     * a directory scan.
     */
    public void schedulePathScan(final Set<PathV3> paths){
        log.debug("Scheduling path scan for paths={}", paths);
        this.monitor.schedulePathScan(paths, false);
    }

    /**
     * Chooses a native watcher per OS; on Linux, a failure to create the inotify driver falls back
     * to a no-op driver, so changes are then found only by scans.
     */
    private IFileWatcherDriver getFileWatcherDriver() {
        if (SystemProperties.isOs(Os.Windows)) {
            return new Win32FileWatcherDriver();
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return new FSEventsWatcherDriver();
        } else if (SystemProperties.isOs(Os.Linux)) {
            try {
                // The inotify driver gets path rules built from this service, which exposes
                // getAllPaths.
                return new JNAInotifyFileWatcherDriver(new BackupPathsRules(this));
            } catch (IOException e) {
                log.warn("Failed to initialize the linux file watch driver");
                return new NoopFileWatcherDriver();
            }
        } else {
            // Any OS other than Windows, macOS or Linux throws, which fails start-up.
            throw new RuntimeException("Unsupported platform: " + SystemProperties.getOs());
        }
    }

    /**
     * Returns the guarded set itself, the same one updateWatchPaths clears and refills under its
     * lock.
     */
    Set<PathV3> getWatchedPaths() {
        return this.currentWatchedPaths;
    }

    /**
     * Delegates to the settings service and does not use the local watched-path sets.
     */
    public Collection<PathV3> getAllPaths(){
        return this.settingsService.getAllPaths();
    }

    /**
     * Builds the active backup plans as current plus added minus removed: current {P1,P2}, added
     * {P3}, removed {P2} give {P1,P3}. The settings service then listens for these plans and
     * refreshes its cached path rules without forcing.
     */
    public void onPlanNetworksUpdated(PlanNetworkUpdatedEvent event) {
        // only backup plans are requested here
        Set<PlanUid> allRelevantPlanUids = Sets.newHashSet(this.planNetworkService.getAllPlanUids(PlanType.BACKUP));

        log.debug("current active plans count count {} ", allRelevantPlanUids.size());
        allRelevantPlanUids.addAll(event.getAddedPlans());
        log.debug("active plans including newly added {} ", allRelevantPlanUids.size());
        allRelevantPlanUids.removeAll(event.getRemovedPlans());
        log.debug("active plans less newly removed {} ", allRelevantPlanUids.size());
        settingsService.ensureListening(allRelevantPlanUids);
        this.settingsService.cachePathRulesForAllPlanUids(false);

        // hasPlanNetworkChangedToV3 comes first in the condition so it runs on every update and
        // keeps the stored flag current; placed after the other checks, short-circuiting could
        // skip it.
        if (this.hasPlanNetworkChangedToV3() || !event.getAddedPlans().isEmpty() || !event.getRemovedPlans().isEmpty()) {
            this.updateWatchPaths(allRelevantPlanUids, event.getRemovedPlans(), FileActivityMonitor.ScanStrategy.RESCHEDULE);
        }
    }

    /**
     * Returns true only on a non-V3 to V3 change: previous false and current true give true and
     * store true, so the next call with no change returns false. A change back to non-V3 returns
     * false.
     */
    private synchronized boolean hasPlanNetworkChangedToV3() {
        final boolean currentNetworkUsingV3 = this.planNetworkService.isNetworkUsingV3();
        final boolean previousNetworkUsingV3 = v3PlanNetwork.getAndSet(currentNetworkUsingV3);
        final boolean hasChangedToV3 = !previousNetworkUsingV3 && currentNetworkUsingV3;
        return hasChangedToV3;
    }

    /**
     * Uses the settings service's uncondensed watched paths and leaves currentWatchedPaths and
     * currentCondensedWatchedPaths as they are; enabling forces a rule-cache refresh, then
     * schedules a system scan before watching starts.
     */
    @Subscribe
    public void onV3EnabledChange(V3EngineSettingsService.V3EnabledChangedEvent event) {
        boolean isEnabled = event.isEnabled();
        Set<PathV3> allPaths = this.settingsService.getAllWatchedPaths();
        if (isEnabled) {
            this.settingsService.cachePathRulesForAllPlanUids(true);
            this.monitor.scheduleImmediateSystemScan();
            this.monitor.startWatching(allPaths);
        } else {
            this.monitor.stopWatching(allPaths);
        }
    }

    /**
     * Rule caches and plans are refreshed first so the forensics plan id read below is current;
     * any previous forensics plan is passed as removed so its scan is cancelled.
     */
    @Subscribe
    public void onForensicsEnabledEvent(ForensicsSettingsService.ForensicsEnabledChangedEvent event) {
        boolean isEnabled = event.isEnabled();

        this.settingsService.cachePathRulesForAllPlanUids(false);
        this.planNetworkService.updatePlans();

        // An absent previous plan gives an empty removed list.
        final List<PlanUid> removedPlans = event.getPreviousPlanUid().isPresent() ?
                ImmutableList.of(event.getPreviousPlanUid().get()) :
                ImmutableList.of();

        if (isEnabled) {
            Optional<PlanUid> planUid = this.forensicsSettingsService.getForensicsPlanUid();
            if (!planUid.isPresent()) {
                log.info("Forensics has been enabled but no PlanUid was present. Scan not scheduled. Paths not watched.");
                return;
            }

            this.updateWatchPaths(ImmutableList.of(planUid.get()),
                    removedPlans,
                    FileActivityMonitor.ScanStrategy.FORCE_RESCHEDULE_NOW);

        } else {
            // Disabling passes no plans, so updateWatchPaths schedules a system-wide scan and
            // never uses the null strategy.
            this.updateWatchPaths(ImmutableList.of(), removedPlans, null);
        }
    }

    /**
     * Same refresh as on enable, then only the forensics plan is rescanned now; nothing is
     * cancelled as removed.
     */
    @Subscribe
    public void onForensicsPathSelectionUpdatedEvent(ForensicsSettingsService.ForensicsPathSelectionUpdatedEvent event) {

        this.settingsService.cachePathRulesForAllPlanUids(false);
        this.planNetworkService.updatePlans();

        Optional<PlanUid> planUid = this.forensicsSettingsService.getForensicsPlanUid();
        if (!planUid.isPresent()) {
            log.info("Forensics path selection has been updated but no PlanUid was present. Scan not scheduled. Paths not watched.");
            return;
        }

        this.updateWatchPaths(ImmutableList.of(planUid.get()), ImmutableList.of(), FileActivityMonitor.ScanStrategy.FORCE_RESCHEDULE_NOW);
    }

    /**
     * User, system and host system exclude changes all take the filtered removal path.
     */
    @Subscribe
    public void onUserExcludesChangedEvent(UserExcludesChangedEvent event){
        log.debug("Received UserExcludesChangedEvent", event);
        this.removeExcludedFiles(event.getChangedPlanUids());
    }

    @Subscribe
    public void onSystemExcludesChangedEvent(SystemExcludesChangedEvent event){
        log.debug("Received SystemExcludesChangedEvent", event);
        this.removeExcludedFiles(event.getChangedPlanUids());
    }

    @Subscribe
    public void onHostSystemExcludesChangedEvent(HostSystemExcludesChangedEvent event){
        log.debug("Received HostSystemExcludesChangedEvent", event);
        this.removeExcludedFiles(event.getChangedPlanUids());
    }

    /**
     * A watcher that cannot report individual changes asks for the directory to be scanned
     * instead.
     */
    @Subscribe
    public void onDirectoryRequiresScanEvent(DirectoryRequiresScanEvent event){
        log.debug("Received DirectoryRequiresScanEvent", event);
        this.schedulePathScan(Sets.newHashSet(event.asPath()));
    }

    /**
     * Applies plan filtering by default.
     */
    public void removeExcludedFiles(Collection<PlanUid> planUids) {
        this.removeExcludedFiles(planUids, true);
    }

    /**
     * Null or empty input is logged and ignored. With filtering, only plans with V3 destinations
     * are kept and the forensics plan is dropped; when there is no forensics plan, the null id
     * matches no plan, so nothing is dropped for that reason.
     */
    public void removeExcludedFiles(Collection<PlanUid> planUids, boolean filterPlans){
        if (planUids == null || planUids.isEmpty()) {
            log.info("Unable to remove excluded files: no planUids provided.");
            return;
        }

        PlanUid forensicsPlanUid = this.forensicsSettingsService.getForensicsPlanUid().orElse(null);

        Stream<PlanUid> stream = planUids.stream();
        if (filterPlans) {
            stream = stream.filter(planNetworkService::hasV3Destinations).filter(value -> !Objects.equals(value, forensicsPlanUid));
        }
        Set<PlanUid> planUidSet = stream.collect(Collectors.toSet());

        // An empty result after filtering ends here, so neither the loader nor the session state
        // is touched.
        if (planUidSet.isEmpty()) {
            log.debug("Unable to remove excluded files: no relevant plans provided. plans={}", planUids);
            return;
        }

        log.debug("Removing excluded files for plans={}", planUidSet);
        // The loader removes the excluded files now, and the session state service is told to
        // check these plans for excluded files.
        this.loader.removeExcludedFiles(planUidSet);
        this.backupSessionStateService.setShouldCheckForExcludedFiles(planUidSet);
    }

}
