/*
 * Coordinates file watching and scanning for plans and paths. startUp registers the activity
 * handler's listener on the change publisher and starts watching the configured paths; shutDown
 * removes the listener, stops the publisher and shuts down the scan executor. Path, system-wide
 * and plan scans are submitted as work objects to that one executor. Each scheduling method holds
 * SCHEDULING_MONITOR while it changes the shared pathScans list or the per-plan scheduledScans
 * map. A plan has at most one tracked scan future: schedulePlanScan cancels the previous one, then
 * computes a delay from the plan's scan stats and its configured interval.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.RootPathsUpdateEvent;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.event.IEvent;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.NotImplementedException;

public class FileActivityMonitor {
    static final Logger             log = LoggerFactory.getLogger(FileActivityMonitor.class, "V3E::");

    private final FileActivityDependencies fileActivityDependencies;

    private final EventBus                 systemEventBus;

    private final FileActivityHandler      activityHandler;

    private final IForensicsSettingsService forensicsSettingsService;
    private final IPlanNetworkService       planNetworkService;
    private final V3EngineSettingsService  settingsService;
    private final V3FileScanner            fileScanner;

    /**
     * Lets startUp and shutDown each act only on a real state change. While it is false,
     * startWatching and stopWatching return without doing anything.
     */
    private final AtomicBoolean            isStarted;

    /**
     * The default constructor makes this a single thread, so submitted and scheduled scans run one
     * at a time.
     */
    private final ListeningScheduledExecutorService scanExecutor;
    private final V3FileChangePublisher fileWatcher;

    /**
     * Locks the scheduling state. The collections it guards are also handed live to
     * AllPlanScanWork and AllPlanScanCallback, which use them outside this class.
     */
    private final Object[] SCHEDULING_MONITOR = new Object[0];

    /**
     * Keyed by plan uid with at most one future each. schedulePlanScan replaces an entry, and
     * cancelScheduledScan drops it once the scan is cancelled or already done.
     */
    private final Map<PlanUid, ListenableFuture<ScanResult>> scheduledScans = new HashMap<PlanUid, ListenableFuture<ScanResult>>();
    /**
     * Futures of submitted path scans and system-wide scans. Entries leave only through
     * removePathScanFuture.
     */
    private final List<ListenableFuture<ScanResult>> pathScans = new LinkedList<ListenableFuture<ScanResult>>();

    FileActivityMonitor(V3FileChangePublisher fileWatcher, FileActivityDependencies fileActivityDependencies) {
        // Wraps a single-thread scheduled executor, whose threads are named file-activity-scan-N,
        // in Guava's listening decorator so that callbacks can be attached to the returned
        // futures.
        this(fileWatcher, fileActivityDependencies,
                MoreExecutors.listeningDecorator(Executors
                        .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("file-activity-scan-%d").build())));
    }
    @VisibleForTesting
    protected FileActivityMonitor(V3FileChangePublisher fileWatcher, FileActivityDependencies fileActivityDependencies,
            ListeningScheduledExecutorService scanExecutor) {
        this.isStarted = new AtomicBoolean(false);
        this.scanExecutor = scanExecutor;
        this.fileWatcher = fileWatcher;
        this.fileActivityDependencies = fileActivityDependencies;
        this.fileScanner = fileActivityDependencies.getFileScanner();
        this.activityHandler = fileActivityDependencies.getActivityHandler();
        this.settingsService = fileActivityDependencies.getSettingsService();
        this.planNetworkService = fileActivityDependencies.getPlanNetworkService();
        this.forensicsSettingsService = fileActivityDependencies.getForensicsSettingsService();
        this.systemEventBus = fileActivityDependencies.getSystemEventBus();
        // Gives the scanner the same publisher object that startUp later registers the handler's
        // listener on.
        this.fileScanner.setPublisher(this.fileWatcher);
    }

    void startUp() {
        // Because of compareAndSet, a repeated or concurrent second call only logs a warning, so
        // the listener is never added twice.
        if (!isStarted.compareAndSet(false, true)) {
            log.warn("FileActivityMonitor is already started");
            return;
        }
        fileWatcher.addListener(activityHandler.getListener(), IEvent.class);
        // Runs after isStarted is set, because startWatching returns early while the monitor is
        // not started.
        startWatching(settingsService.getAllWatchedPaths());
    }

    void shutDown() {
        if (!isStarted.compareAndSet(true, false)) {
            log.warn("FileActivityMonitor is already stopped");
            return;
        }

        // The listener is removed and the publisher stopped before the executor is shut down.
        // shutdownNow then drops queued scans and tries to interrupt a running one.
        fileWatcher.removeListener(activityHandler.getListener());
        fileWatcher.stop();

        scanExecutor.shutdownNow();
        try {
            // Waits at most 10 seconds. A timeout or interrupt is only logged, so shutDown still
            // returns with isStarted already false.
            boolean success = scanExecutor.awaitTermination(10, TimeUnit.SECONDS);
            if (!success) {
                log.warn("FileActivityMonitor waiting for executor to shutdown took too long. {}", this);
            }
        } catch (InterruptedException e) {
            log.warn("FileActivityMonitor failed when waiting for executor to shutdown. {}", this, e);
        }
    }
    void startWatching(Set<PathV3> paths) {
        // Passes when V3 is enabled or forensics is enabled. With forensics off, this check and
        // the next both require V3: enabled in the settings and used by the network.
        if (!settingsService.isV3Enabled() && !forensicsSettingsService.isForensicsEnabled()) {
            log.debug("V3 not enabled for backup or forensics: No paths will be watched");
            return;
        }
        if (!planNetworkService.isNetworkUsingV3() && !forensicsSettingsService.isForensicsEnabled()) {
            log.debug("V3 absent from the network and file forensics is disabled: No paths will be watched");
            return;
        }
        if (!isStarted.get()) {
            log.warn("FileActivityMonitor is not started");
            return;
        }
        // An empty set, as judged by LangUtils.hasElements, returns without logging.
        if (!LangUtils.hasElements(paths)) {
            return;
        }
        try {
            log.debug("FileWatcher::startWatching. paths={}", paths);
            // Each PathV3 is turned into a File through its safe path. Any exception is logged and
            // not rethrown, so the caller is never told about a failure.
            fileWatcher.startWatching(toFileSet(paths));
        } catch (Exception e) {
            log.error("Failed to start watching paths={}", paths, e);
        }
    }

    void stopWatching(Set<PathV3> paths) {
        if (!isStarted.get()) {
            log.warn("FileActivityMonitor is not started");
            return;
        }
        if (!LangUtils.hasElements(paths)) {
            return;
        }
        try {
            log.debug("FileWatcher::stopWatching. paths={}", paths);
            // Unlike startWatching, this has no V3 or forensics check, so paths can still be
            // unwatched after those settings are turned off.
            fileWatcher.stopWatchingAll(toFileSet(paths));
        } catch (Exception e) {
            log.error("Failed to stop watching paths={}", paths, e);
        }
    }

    public void updateRootPaths(RootPathsUpdateEvent event) {
        // The handler hears about the change first. Then only the added paths get a path scan,
        // with delete checking turned on, and removed paths trigger no scan here.
        activityHandler.updateRootPaths(event);
        Set<PathV3> addedPaths = new HashSet<PathV3>(event.getAddedPaths());
        if (!addedPaths.isEmpty()) {
            log.info("New volumes detected. Scheduling Path scan. paths={}", addedPaths);
            schedulePathScan(addedPaths, true);
        }
    }

    /**
     * The HashSet collapses duplicates, so two PathV3 values with the same safe path become a
     * single File.
     */
    private static final Set<File> toFileSet(Set<PathV3> paths) {
        Set<File> filePaths = new HashSet<File>();
        for (PathV3 path : paths) {
            filePaths.add(new File(path.getSafePath()));
        }
        return filePaths;
    }

    public ListenableFuture<ScanResult> schedulePathScan(Set<PathV3> scanPaths, boolean checkForDeletes) {
        // The future goes into pathScans before its callback is attached. With directExecutor, a
        // scan that has already finished runs its callback at once on this thread, and the future
        // is still found cached.
        synchronized(SCHEDULING_MONITOR) {
            PathScanWork pathScanWork = new PathScanWork(scanPaths, checkForDeletes, fileActivityDependencies);
            ListenableFuture<ScanResult> future = scanExecutor.submit(pathScanWork);
            pathScans.add(future);
            Futures.addCallback(future, new PathScanCallback(future, systemEventBus, this), MoreExecutors.directExecutor());
            return future;
        }
    }

    public ListenableFuture<ScanResult> scheduleImmediateSystemScan() {
        synchronized(SCHEDULING_MONITOR) {
            // Gets the live pathScans list and the key set of scheduledScans, which is a view of
            // the map and not a copy. The resulting future is tracked in pathScans, not in
            // scheduledScans.
            AllPlanScanWork allPlanScanWork = new AllPlanScanWork(false, pathScans, planNetworkService.getDefaultPlanUid(),
                    fileActivityDependencies, scheduledScans.keySet(), this);
            ListenableFuture<ScanResult> future = scanExecutor.submit(allPlanScanWork);
            pathScans.add(future);
            Futures.addCallback(future, new AllPlanScanCallback(future, systemEventBus, scheduledScans.keySet(), this), MoreExecutors.directExecutor());
            return future;
        }
    }

    /**
     * Each constant's flag decides whether cancelScheduledScan may interrupt a scan that is
     * already running. Only FORCE_RESCHEDULE_NOW skips the delay calculation, and only
     * RESCHEDULE_LATER can push a due scan back by a full interval.
     */
    public enum ScanStrategy {
        FORCE_RESCHEDULE_NOW(true),
        RESCHEDULE(false),
        FORCE_RESCHEDULE(true),
        RESCHEDULE_LATER(false);

        private final boolean intterruptRunningScan;

        private ScanStrategy(boolean interruptRunningScan) {
            this.intterruptRunningScan = interruptRunningScan;
        }

        private boolean interruptRunningScan() {
            return intterruptRunningScan;
        }
    }

    /**
     * Example: with an interval of 3,600,000 ms, a last success at T and no newer start, a call at
     * T+1,000,000 gives a raw difference of 2,600,000 ms before it goes through LangUtils.boundMin
     * with 0.
     */
    private long calculateDelay(ScanStrategy strategy, PlanData planData) {
        if (strategy == ScanStrategy.FORCE_RESCHEDULE_NOW) {
            return 0;
        }
        long delay;
        PlanUid planUid = planData.getPlanUid();
        long scanInterval = settingsService.getScanInterval(planUid);

        final ScanStats scanStats = planData.getScanStats();
        long lastScanStartedTime = scanStats.getLastScanStartedTs();
        long lastScanSucceededTime = scanStats.getLastScanSucceededTs();

        // A start newer than the last success also covers a scan that started and never succeeded,
        // and it leads to a delay of 0.
        if (lastScanStartedTime > lastScanSucceededTime) {
            //scan is running vs scan has been scheduled
            //either way we essentially want to reschedule scan
            delay = 0;
        } else {
            long scheduledScanTime = lastScanSucceededTime + scanInterval;
            delay = LangUtils.boundMin(scheduledScanTime - Time.getNowInMillis(), 0L);
        }
        // A RESCHEDULE_LATER scan that would run immediately is instead pushed back a full
        // interval. Both timestamps are set to now so the next calculation sees a fresh success
        // and does not take the in-progress branch. If saving the plan fails, this is only logged,
        // and the updated stats remain on the in-memory plan object.
        if (strategy == ScanStrategy.RESCHEDULE_LATER && delay == 0) {
            log.info("Cannot schedule scan for now, resetting lastScanTime for planData={}, lastScanTime={}, stategy={}", planData, Time.getTimeString(lastScanSucceededTime),
                    strategy.name());
            delay = scanInterval;
            // Set scan stats on plan
            scanStats.setLastScanStartedTs(Time.getNowInMillis());
            scanStats.setLastScanSucceededTs(Time.getNowInMillis());
            boolean success = planNetworkService.savePlanData(planData);
            if (!success) {
                log.warn("Failed to update lastScanTime for planUid={}. strategy={}", planUid, strategy.name());
            }
        }
        return delay;
    }

    /**
     * Returns the delay in ms, or -1 when the plan cannot be loaded, a running scan cannot be
     * cancelled, or the plan is neither the forensics plan nor has any destinations.
     */
    protected long schedulePlanScan(PlanUid planUid, boolean checkForDeletes, ScanStrategy strategy) {
        synchronized(SCHEDULING_MONITOR) {
            Optional<PlanData> plan = planNetworkService.getPlanData(planUid);

            if (!plan.isPresent()) {
                log.info("Cannot schedule scan, unable to load Plan planUid={}", planUid);
                return -1;
            }
            // Cancelling happens before the eligibility checks below, so a plan that turns out to
            // have no destinations still loses its previously scheduled scan and gets no new one.
            if (!cancelScheduledScan(planUid, strategy.interruptRunningScan())) {
                return -1;
            }
            Optional<PlanUid> fpid = forensicsSettingsService.getForensicsPlanUid();
            if (fpid.isPresent() && fpid.get().equals(planUid)) {
                log.debug("Scheduling scan for forensics. planUid={}", planUid);
            } else {
                if (planNetworkService.getDestinationsForPlan(planUid).isEmpty()) {
                    log.debug("Plan is not used by forensics or V3 backup, not scheduling scan. planUid={}", planUid);
                    return -1;
                }
                log.debug("Scheduling scan for V3 backup. planUid={}", planUid);
            }
            long delay = calculateDelay(strategy, plan.get());
            long nextScanMs = Time.getNowInMillis() + delay;
            log.info("Scheduling scan for planUid={}: time={} ({}), strategy={}", planUid, new Date(nextScanMs),
                    Time.getElapsedTimeString(delay), strategy.name());
            PlanScanWork fileScan = new PlanScanWork(plan.get(), checkForDeletes, fileActivityDependencies);
            // Overwrites any entry for this plan in scheduledScans; the earlier future has already
            // been cancelled or was done.
            ListenableScheduledFuture<ScanResult> future = scanExecutor.schedule(fileScan, delay, TimeUnit.MILLISECONDS);

            PlanScanCallback callback = new PlanScanCallback(fileScan.scanRequest, this, fileActivityDependencies);
            Futures.addCallback(future, callback, MoreExecutors.directExecutor());
            scheduledScans.put(planUid, future);
            return delay;
        }
    }

    /**
     * Returns false only when an existing future could not be cancelled and is not yet done. A
     * missing future, or one that already finished, counts as success, and a finished future's
     * stale entry is dropped.
     */
    protected boolean cancelScheduledScan(PlanUid planUid, boolean mayInterruptIfRunning) {
        synchronized(SCHEDULING_MONITOR) {
            ListenableFuture<ScanResult> existing = scheduledScans.get(planUid);

            if (existing != null) {
                boolean cancelled = existing.cancel(mayInterruptIfRunning);
                if (cancelled) {
                    log.debug("Cancelled existing scheduled scan for planUid={}", planUid);
                    scheduledScans.remove(planUid);
                    return true;
                } else if (!existing.isDone()) {
                    log.info("Cannot cancel scheduled scan, already running for planUid={}", planUid);
                    return false;
                } else {
                    scheduledScans.remove(planUid);
                }
            }
        }
        // could not be found
        log.debug("Scheduled scan does not exist for planUid={}", planUid);
        // Also reached after a finished future was removed above, so the "does not exist" debug
        // message is logged in that case too.
        return true;
    }

    public boolean stopScan(PlanUid planUid) {
        throw new NotImplementedException();
    }

    /**
     * Checks whether a path or system scan future is still tracked, using a linear equals-based
     * search of the LinkedList.
     */
    protected boolean isPathScanFutureCached(ListenableFuture<ScanResult> future) {
        synchronized(SCHEDULING_MONITOR) {
            return pathScans.contains(future);
        }
    }

    /**
     * Removes the first matching entry. A future that is not in the list is ignored.
     */
    void removePathScanFuture(ListenableFuture<ScanResult> future) {
        synchronized(SCHEDULING_MONITOR) {
            pathScans.remove(future);
        }
    }
}
