package com.renrilin.backup.path;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.IScanProxy;
import com.renrilin.backup.ScanTimeUtil;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.backup.event.BackupSetDestinationsChangedEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.BackupSetRetentionPolicyChangedEvent;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.exclusions.NetworkMountPointExclusionService;
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.util.MetadataConfig;
import com.renrilin.backup.watcher.IScheduledFilePaths;
import com.renrilin.backup.watcher.ScheduledFileAction;
import com.renrilin.backup.watcher.ScheduledFileQueue;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.crypto.CryptoException;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.indexfile.IndexFileClearedException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.keys.BackupSetId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.scanner.MacDirectoryEnumerator;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.throttle.ThrottlerManager;
import com.renrilin.utils.AcquiredLock;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.KeyedLocker;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.Pair;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Serves the file watcher as its source of watched paths, selection tests and scheduled-file
 * handling, and sorts by the backup sets comparator over the configs, with the id as tie-breaker.
 */
public class BackupSet implements IScheduledFilePaths, Comparable<BackupSet> {
    private static final Logger log = LoggerFactory.getLogger(BackupSet.class);
    /**
     * Both loggers tag lines with the set id. logMsgShort adds no suffix, while logMsg appends
     * toString(), which is long, so logMsgShort is the one used on per-file and high-volume lines.
     */
    private final Logger logMsgShort = LoggerFactory.getLogger(BackupSet.class, this::getLogPrefix, () -> "");
    private final Logger logMsg = LoggerFactory.getLogger(BackupSet.class, this::getLogPrefix, this::getLogSuffix);

    /**
     * Static and shared by all instances, keyed by backup set id. In this class the open, close,
     * clear, add, lookup, copy and delete calls on globalFileTodoSet are each made while holding
     * the lock for this set's id, so scans, watcher batches, delete checks and target setup do not
     * touch the set at the same time.
     */
    public static final KeyedLocker<Long> globalFtsLocks = new KeyedLocker<>();

    private final IBackupSetResource rsrc;
    private final BackupSetConfig config;
    private final IListener configListener;
    /**
     * Selected backup paths whose file or volume is currently absent. getPathsToScan clears and
     * refills it, and volumeRemoved adds to it. A non-empty set at the end of a scan keeps the
     * check-for-deletes flag on, and volumeAdded tests it to trigger a rescan. The set is wrapped
     * as synchronized because watcher, volume and scan threads all reach it.
     */
    private final Set<Path> missingPaths = Collections.synchronizedSet(new LinkedHashSet<>());
    @VisibleForTesting
    final ScanStats scanStatsV1;
    /**
     * Built from the V1 stats and registered with the scan proxy next to them. getScanStats
     * returns whichever one the proxy reports as active.
     */
    private final ScanStatsV3 scanStatsV3;
    private final IScanProxy scanProxy;
    private final FileTodoSet globalFileTodoSet;
    /**
     * Not final. backupPathsChanged replaces the object as a whole rather than changing it, so
     * readers see either the old rules or the new ones.
     */
    private PathSelectionRules rules;
    /**
     * File objects for the top-level selected paths, rebuilt together with rules, so that
     * isTopLevel can answer with an exact set lookup.
     */
    private final HashSet<File> topLevelFiles = new HashSet<>();
    private final BackupSetsConfigMap.BackupSetsComparator comparator = new BackupSetsConfigMap.BackupSetsComparator();

    /**
     * Copy-on-write array. add and removeTarget build a new array and swap the reference under
     * targetsMonitor, and tearDown swaps in an empty one. An array returned by getTargets is
     * therefore never changed afterwards and can be iterated without holding the monitor.
     */
    private BackupClientV1[] targets = new BackupClientV1[0];
    /**
     * Dedicated lock object for every read or swap of the targets reference.
     */
    private final BackupClientsMonitor targetsMonitor = new BackupClientsMonitor();

    private final PatternListConfigItem systemExcludes;
    /**
     * Starts as an empty pattern list. It is merged into the system excludes each time the rules
     * are rebuilt, so changing it only takes effect through setPreservationCloudExclusions.
     */
    private IPatternList preservationCloudExclusions;
    private final PatternListConfigItem hostSystemExcludes;

    /**
     * Set once by tearDown and never cleared. Most entry points check it first and return early,
     * so callbacks queued before removal become no-ops. Volatile so that other threads see the
     * change without a lock.
     */
    private volatile boolean removed = false;

    private final ScanTimeUtil scanTimeUtil;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    private final SourceCodeExclusionService sourceCodeExclusionService;

    private final NetworkMountPointExclusionService networkMountPointExclusionService;

    private final VolumeWatcher volumeWatcher;

    /**
     * The volume roots, cached by the memoizing supplier built at the end of the constructor.
     * checkForDeleted asks it whether a path's volume is present.
     */
    private final Supplier<RootPaths> roots;

    public BackupSet(IBackupSetResource rsrc, BackupSetConfig config,
            PatternListConfigItem systemExcludes, PatternListConfigItem hostSystemExcludes,
            IScanProxy scanProxy,
            SourceCodeExclusionService sourceCodeExclusionService,
            NetworkMountPointExclusionService networkMountPointExclusionService,
            VolumeWatcher volumeWatcher) {
        this(rsrc, config, systemExcludes, hostSystemExcludes, scanProxy, new ScanTimeUtil(), null,
                sourceCodeExclusionService, networkMountPointExclusionService, volumeWatcher);
    }

    /**
     * @param fileTodoSet Allows the user to optionally tell the backup set what FileTodoSet to use.
     * A FileTodoSet is normally created by the BackupSet constructor.
     */
    @SuppressWarnings("unused")
    BackupSet(IBackupSetResource rsrc, BackupSetConfig config,
            PatternListConfigItem systemExcludes, PatternListConfigItem hostSystemExcludes,
            IScanProxy scanProxy, ScanTimeUtil scanTimeUtil,
            PathSelectionRules rules,
            @Nullable FileTodoSet fileTodoSet,
            SourceCodeExclusionService sourceCodeExclusionService,
            NetworkMountPointExclusionService networkMountPointExclusionService,
            VolumeWatcher volumeWatcher) {
        this(rsrc, config, systemExcludes, hostSystemExcludes, scanProxy, scanTimeUtil, fileTodoSet,
                sourceCodeExclusionService, networkMountPointExclusionService, volumeWatcher);
        // Runs after the delegated constructor has already built rules from config in
        // backupPathsChanged(true), so the given rules replace those. The top-level files and
        // other derived state stay as computed from config.
        this.rules = rules;
    }

    /**
     * @param fileTodoSet Allows the user to optionally tell the backup set what FileTodoSet to use.
     * A FileTodoSet is normally created by the BackupSet constructor.
     */
    BackupSet(IBackupSetResource rsrc, BackupSetConfig config,
            PatternListConfigItem systemExcludes, PatternListConfigItem hostSystemExcludes,
            IScanProxy scanProxy, ScanTimeUtil scanTimeUtil,
            @Nullable FileTodoSet fileTodoSet,
            SourceCodeExclusionService sourceCodeExclusionService,
            NetworkMountPointExclusionService networkMountPointExclusionService,
            VolumeWatcher volumeWatcher) {
        this.rsrc = rsrc;
        this.config = config;
        this.systemExcludes = systemExcludes;
        this.preservationCloudExclusions = new OsPatternList();
        this.hostSystemExcludes = hostSystemExcludes;

        this.configListener = new Listener(new ConfigListener());
        this.scanTimeUtil = scanTimeUtil;

        // Scan stats must exist before they are registered with the proxy and before
        // updateTargets, whose setScanStatsInTarget reads them for each new target.
        this.scanStatsV1 = ScanStats.getInstance(BackupSetId.of(getId()), getScanStatsPath());
        this.scanStatsV3 = new ScanStatsV3(scanStatsV1);

        this.scanProxy = scanProxy;
        this.scanProxy.setV1ScanStats(BackupSetId.of(getId()), scanStatsV1);
        this.scanProxy.setV3ScanStats(BackupSetId.of(getId()), scanStatsV3);

        this.globalFileTodoSet = (fileTodoSet != null ? fileTodoSet : new FileTodoSet(getFileTodoSetPath()));

        // Listeners are registered before any state is built, so a config change during the rest
        // of construction still reaches ConfigListener. That listener may call backupPathsChanged,
        // which at this point does nothing to the fields assigned later.
        addConfigListeners();
        // Opened before targets are attached, because a non-setup addTarget copies from it.
        // Failures are only logged here, so construction continues even if the set could not be
        // opened.
        openFTS();

        // update targets in setup mode: targets get an empty BackupFileTodoSet on construction
        updateTargets(true);

        // we calc selected backup directories, etc... but don't rescan during construction
        backupPathsChanged(true);

        // These services and the volume watcher are assigned after the setup calls above. Those
        // calls must not reach isSelected, checkFiles or roots, which use them.
        this.sourceCodeExclusionService = sourceCodeExclusionService;
        this.networkMountPointExclusionService = networkMountPointExclusionService;
        this.volumeWatcher = Objects.requireNonNull(volumeWatcher);
        // Volumes are read from the watcher's cache at most once per second. A mount or unmount
        // can therefore take up to about a second to show up in checkForDeleted's root test.
        this.roots = Suppliers.memoizeWithExpiration(this::getRoots, 1, TimeUnit.SECONDS);
    }

    /**
     * Builds a fresh RootPaths from the watcher's cached volumes each time the memoized supplier
     * expires.
     */
    private RootPaths getRoots() {
        return new RootPaths(volumeWatcher.getCachedVolumes());
    }

    void delete() {
        tearDown();
        try (AcquiredLock ignored = globalFtsLocks.lock(getId())) {
            globalFileTodoSet.delete();
        }
        scanStatsV1.deleteFile();
    }

    void tearDown() {
        removed = true;

        closeFTS();

        synchronized (targetsMonitor) {
            // Swaps in an empty array. Threads still iterating an earlier snapshot keep their own
            // array, and deleteBackupFileTodoSet is not called on these targets here.
            targets = new BackupClientV1[0];
        }

        removeConfigListeners();
    }

    private String getScanStatsPath() {
        // Cache file for the persisted V1 scan stats: a fixed name prefix followed by the set id,
        // so that each set gets its own file in the shared cache directory.
        return rsrc.getCachePath() + "/cpss" + getId();
    }

    private String getFileTodoSetPath() {
        return rsrc.getCachePath() + "/cpgft" + getId();
    }

    /**
     * @return path selection rules for this backup set
     */
    PathSelectionRules getRules() {
        return rules;
    }

    private void openFTS() {
        try (AcquiredLock ignored = globalFtsLocks.lock(getId())) {
            try {
                globalFileTodoSet.open();
            } catch (IndexFileClearedException e) {
                DebugException d = new DebugException(msg("The global file todo set was cleared...rescan!" + e), e);
                log.warn(d.getMessage(), d);
                rsrc.rescanDueToError(this);
                globalFileTodoSet.open();
            }
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Problem opening files " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    private void closeFTS() {
        try (AcquiredLock ignored = globalFtsLocks.lock(getId())) {
            globalFileTodoSet.close();
        }
    }

    /**
     * Non-setup variant used by ConfigListener: rebuilds the rules and always asks the resource to
     * rescan this set.
     */
    final void backupPathsChanged() {
        backupPathsChanged(false);
    }

    /**
     * The setup flag is passed through. From the constructor's handshake path the rules are
     * rebuilt without a rescan, and otherwise a rescan follows.
     */
    public void setPreservationCloudExclusions(IPatternList preservationCloudExclusions, boolean setup) {
        log.debug("Setting preservationCloudExclusions to {}", preservationCloudExclusions);
        this.preservationCloudExclusions = preservationCloudExclusions;
        backupPathsChanged(setup);
    }

    /**
     * Rebuilds the selection rules and the top-level file set from the current config and
     * exclusion lists, then requests a rescan unless in setup. It does nothing once the set is
     * removed.
     */
    private void backupPathsChanged(boolean setup) {
        if (removed) {
            return;
        }

        // System excludes and preservation-cloud exclusions are combined into one list. Host
        // system excludes stay a separate argument, because the rules test them on their own in
        // isExcludedForHost.
        PatternList combinedExcludes = new OsPatternList();
        combinedExcludes.addPatterns(systemExcludes.getValue());
        combinedExcludes.addPatterns(preservationCloudExclusions);

        log.debug("Setting combined system excludes to {}", combinedExcludes);
        // Update rules based on new backup paths
        this.rules = new PathSelectionRules(config.backupPaths.getCombinedAgentPathSet(),
                config.backupPaths.userExcludes.getValue(),
                combinedExcludes,
                hostSystemExcludes.getValue());

        // Get top level files (watched directories)
        topLevelFiles.clear();
        // Cleared and refilled without a lock, so isTopLevel called at the same moment can briefly
        // see an empty or partial set.
        Collection<Path> parentPaths = rules.getTopLevelSelectedPaths();
        for (Path path : parentPaths) {
            topLevelFiles.add(fileUtilityService.newFile(path.getSafePath()));
        }

        // Setup mode comes from construction or the initial handshake, where a scan will be
        // scheduled anyway. Every later path or exclude change goes through rescanDueToChange.
        if (!setup) {
            // do not need to rescan if we are just getting set up and we are in
            // the initial handshake phase. We only need to rescan if the length
            // of a path change or the list of paths or excludes change.
            rsrc.rescanDueToChange(this);
        } else {
            log.debug("In backupPathsChanged(), not performing rescan because we are in setup phase");
        }
    }

    /**
     * Goes through the proxy, which was handed both the V1 and the V3 stats in the constructor and
     * picks the one that applies.
     */
    public IScanStats getScanStats() {
        return scanProxy.getActiveScanStats(BackupSetId.of(getId()));
    }

    /** Returns the scan stats for V1 code. Not aware of virtual targets. */
    public ScanStats getScanStatsV1() {
        return scanStatsV1;
    }

    @Override
    public Long getId() {
        return config.getId();
    }

    /**
     * @return true if the backup set is within a run window
     */
    public boolean isWithinRunWindow() {
        // A run window that cannot be parsed counts as inside the window, so a bad schedule string
        // lets backups and scans go ahead instead of blocking them.
        try {
            return config.backupRunWindow.getValue().within();
        } catch (ParseException e) {
            logMsg.warn("Unable to parse backup set run window!  {}", config.backupRunWindow);
            return true;
        }
    }

    @Override
    public Collection<Path> getPathsToWatch() {
        // Preservation-only sets report no paths, so the watcher never schedules actions for them.
        // shouldScan likewise refuses to scan them.
        if (PreservationOnlyBackupSets.isPreservationOnly(config)) {
            return Collections.emptyList();
        }
        return rules.getTopLevelSelectedPaths();
    }

    @Override
    public boolean isSelected(File file) {
        // Tests run in order and stop at the first exclusion: source-code exclusion under the
        // configured set id (or the default id if none is set), then network mount exclusion, then
        // the rules.
        Path path = new Path(file);

        if (sourceCodeExclusionService.isExcluded(path, config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))) {
            return false;
        } else if (networkMountPointExclusionService.isExcluded(path)) {
            return false;
        } else {
            return rules.isSelected(path);
        }
    }

    @Override
    public boolean isSelected(Path path) {
        if (sourceCodeExclusionService.isExcluded(path, config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))) {
            return false;
        } else if (networkMountPointExclusionService.isExcluded(path)) {
            return false;
        } else {
            return rules.isSelected(path);
        }
    }

    /**
     * performs selection testing, but only against rules specifically related to host folder
     */
    public boolean isExcludedForHost(Path path) {
        if (sourceCodeExclusionService.isExcluded(path, config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))) {
            return false;
        } else if (networkMountPointExclusionService.isExcluded(path)) {
            return false;
        } else {
            return rules.isExcludedForHost(path);
        }
    }

    @Override
    public boolean isTopLevel(File file) {
        // An exact File equality lookup. Only the top-level selected paths themselves match, not
        // their children.
        return topLevelFiles.contains(file);
    }

    @Override
    public long getScheduledDelay() {
        // The watcher's delay for scheduled file actions is the retention policy's backup
        // frequency. ConfigListener pushes changes of that value through updateBackupFrequency.
        return config.retentionPolicy.backupFrequency.getValue();
    }

    /**
     * Full scan of every selected path. legalHoldExclusionsOverride, when not null, replaces the
     * normal exclusion tests in the delete check. Blocking or deactivation surfaces as
     * ControlException and is rethrown after the stats are saved. Every other failure is logged,
     * and the scan still counts as completed.
     */
    void scan(PathSelectionRules legalHoldExclusionsOverride) throws ControlException {
        if (removed) {
            return;
        }

        Stopwatch sw = new Stopwatch();
        // Turns true only after the first rsrc.check succeeds. Scans refused at that check produce
        // no ScanStoppedEvent and no target scanDone calls in the finally block.
        boolean passedInitialCheck = false;
        // True when the scan was stopped, either by BackupSetScanStopped or by ControlException. A
        // stopped scan leaves the completion date, duration and check-for-deletes flag unchanged.
        boolean stopped = false;
        // scan=true makes checkFiles report to the backup paths listener, count new work and
        // ignore vanished paths instead of queuing deleted trees.
        Context ctx = new Context(true);
        try {
            // The counters are cleared and saved before scanning starts, so a crash mid-scan
            // leaves the reset, partial numbers on disk rather than the previous scan's totals.
            resetScanStats();
            scanStatsV1.startScanning();

            // throws ControlException if blocked or deactivated..do not catch this
            rsrc.check(this, true);
            passedInitialCheck = true;
            logMsg.info("Running scan.");

            // Listeners and the targets' backup queues are told before any file is visited.
            // scanStarted may throw IOException, which lands in the generic catch below.
            rsrc.sendEvent(new ScanStartedEvent(getId()));
            scanStarted();

            // metadata is checked for all files only when this scan also checks for deletes
            boolean shouldCheckForDeletes = scanStatsV1.shouldCheckForDeletes();
            // Example: a scan started with the flag set uses CHECK_ALL, so the queues check
            // metadata on every file, and it later runs checkAllForDeleted. Otherwise SKIP_ALL
            // skips all metadata checks.
            ctx.checkForMetadata = shouldCheckForDeletes ? MetadataConfig.CHECK_ALL : MetadataConfig.SKIP_ALL;

            // Must run before the walk. It refreshes missingPaths and creates any ScanPath entries
            // that scanBackupPaths looks up.
            Collection<Path> paths = getPathsToScan();

            clearGlobalFileTodos();
            clearTargetFileTodos();

            // throws ControlException if blocked or deactivated..do not catch this
            rsrc.check(this, true);

            scanBackupPaths(ctx, paths);

            if (shouldCheckForDeletes) {
                checkAllForDeleted(legalHoldExclusionsOverride);
            }
        } catch (BackupSetsManager.BackupSetScanStopped e) {
            stopped = true;
            logMsg.debug("Backup set scan stopped.");
        } catch (ControlException e) {
            stopped = true;
            logMsg.debug("Scanner is not running...stopped file system check.");
            throw e;
        } catch (IndexFileClearedException e) {
            DebugException d = new DebugException(msg("BplusTreeCleared while scanning...rescan! " + e), e);
            log.warn(d.getMessage(), d);
            rsrc.rescanDueToError(this);
        } catch (Throwable e) {
            DebugException d = new DebugException(
                    msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e);
            log.warn(d.getMessage(), d);
        } finally {
            // Runs on every exit path, including the early returns inside scanBackupPaths when the
            // set is removed.
            long scanDuration = sw.stop();

            if (!stopped) {
                // only say we finished scanning if we weren't stopped
                scanStatsV1.updateLastCompletedScanDate();

                // keep checking for deletes while some backup paths are missing
                if (missingPaths.isEmpty()) {
                    // Example: if one backup path's drive was missing during this scan, the flag
                    // stays on and the next scan checks for deletes again. It is cleared only
                    // after a scan that found every path present.
                    scanStatsV1.setCheckForDeletes(false);
                }
                scanStatsV1.setScanDurationInMs(scanDuration);
            }
            // The scanning state is ended and the stats persisted whether or not the scan
            // completed or even passed its initial check.
            scanStatsV1.stopScanning();
            scanStatsV1.save();

            if (passedInitialCheck) {
                // Targets learn the final totals, the stop event goes out and a stats change is
                // broadcast. completed is false when the scan was stopped.
                scanStopped(!stopped);
                logMsg.info("Done scanning files. time(ms)={}, stopped={}, numTotalFiles={}, numNewWork={}",
                            scanDuration, stopped, scanStatsV1.getTotalFiles(), scanStatsV1.getNumNewWork());
            }

            // Logged once per scan. The count covers every skipped alias root, while the listed
            // roots are capped by Context.
            if (ctx.getNumSkippedAliasRoots() > 0) {
                logMsg.info("Scan skipped aliased subtrees - count={}, roots={}",
                            ctx.getNumSkippedAliasRoots(), ctx.getSkippedAliasRoots());
            }
        }
    }

    /**
     * Called at the start of every scan.
     */
    void resetScanStats() {
        // reset and save scan stats
        scanStatsV1.clearAndSave();
    }

    /**
     * Saved at once, so the cleared scan state survives a restart.
     */
    void clearLastScan() {
        scanStatsV1.clearLastScan();
        scanStatsV1.save();
    }

    /**
     * Persisted at once so that the flag survives until the next scan reads it.
     */
    void setCheckForDeletes(boolean checkForDeletes) {
        scanStatsV1.setCheckForDeletes(checkForDeletes);
        scanStatsV1.save();
    }

    /**
     * Refreshes the missing state for every selected path and returns all of them, missing ones
     * included. A ScanPath entry is created the first time a path is seen, so scanBackupPaths can
     * look each one up.
     */
    private Collection<Path> getPathsToScan() {
        missingPaths.clear();
        Collection<Path> paths = rules.getAllSelectedPaths();
        for (Path path : paths) {
            String safePath = path.getSafePath();
            FileStat stat = FileStat.getFileStat(safePath);
            ScanPath scanPath = scanStatsV1.getScanPath(safePath);
            if (scanPath == null) {
                scanPath = new ScanPath(safePath, path.isDirectory(), stat.isSymlink());
                scanStatsV1.addScanPath(scanPath);
            }
            // Example: a path on an unplugged drive is marked missing, logged and added to
            // missingPaths. A later scan that finds it again clears the mark but not the
            // missingPaths entry, which only this method's clear at the top resets.
            if (!stat.exists()) {
                scanPath.setMissing(true);
                logMsgShort.warn("Given backup path does not exist - path={}", path);
                missingPaths.add(path);
            } else {
                scanPath.setMissing(false);
            }
        }
        return paths;
    }

    /**
     * Walks the selected paths in order. Stops early if the set is removed, leaving the rest
     * unscanned.
     */
    private void scanBackupPaths(Context ctx, Collection<Path> paths) throws IOException {
        // Scan Backup Selection files
        for (Path p : paths) {

            if (removed) {
                return;
            }

            String safePath = p.getSafePath();
            scanStatsV1.setCurScanPath(safePath);

            ScanPath scanPath = scanStatsV1.getScanPath(safePath);
            // An entry can only be absent here if the stats changed since getPathsToScan. The path
            // is then skipped and its last scan date is not updated.
            if (scanPath == null) {
                logMsgShort.warn("Missing scan path stats for safePath={}", safePath);
                continue;
            }

            // A missing path is not walked, but its last scan date below is still updated and
            // saved.
            if (!scanPath.isMissing()) {
                scanIndividualPath(ctx, safePath, true);
            }

            // Saved after every top-level path, so that progress survives a stop or crash part way
            // through.
            scanStatsV1.setLastScanDate(System.currentTimeMillis());
            scanStatsV1.save();
        }
    }

    /**
     * Starts the recursive walk at one path. It is also callable from outside with topLevel=false
     * and a Context built by the caller.
     */
    void scanIndividualPath(Context ctx, String safePath, boolean topLevel) throws IOException {
        // Scan directory
        File file = fileUtilityService.newFile(safePath);

        // ctx.followVolumes is only ever set to true, so once a /Volumes/ path is scanned it stays
        // true for the later paths scanned with the same Context.
        if (SystemProperties.isOs(Os.Macintosh) && safePath.startsWith("/Volumes/")) {
            // if backing up a volume, go ahead and back it up
            ctx.followVolumes = true;
        }
        // Mac: follow firmlink aliases (e.g. /System/Volumes/Data/Users) only when the
        // backup path itself is one; otherwise aliased subtrees found during traversal
        // are skipped in checkFiles so the same content isn't scanned twice.
        ctx.followMacSystemVolumes = SystemProperties.isOs(Os.Macintosh)
                && MacSystemVolumePaths.isFirmlinkAliasRoot(safePath);

        // determine parent file id
        FileId parentFileId = FileId.getParentFileId(file);

        // Select initial file
        FileStat fileStat = FileStat.getFileStat(file);

        // Check all files recursively
        checkFiles(ctx, fileStat, parentFileId, topLevel);
    }

    /**
     * Handles one watcher batch. Target queues are told the check started before the loop and done
     * in finally. Each action is walked with its own non-scan Context. Failures are logged and not
     * rethrown; a cleared index triggers a rescan.
     */
    @Override
    public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
        if (removed) {
            return;
        }
        try {
            logMsgShort.debug("START Handling scheduled files - {}", scheduleFileInfo(files));
            fileCheckStarted();
            for (ScheduledFileAction action : files) {
                File file = action.getFile();

                // determine parent file id
                FileId parentFileId = FileId.getParentFileId(file);

                // Select initial file
                FileStat fileStat = FileStat.getFileStat(file);
                // skip delete actions (action 2) for files that still exist
                if (action.getAction() != 2 || !fileStat.exists()) {
                    // check metadata of files, but not of directories
                    Context context = new Context(false);
                    // Files get their metadata checked while directories are skipped, so a change
                    // event on a large directory does not check metadata for the directory entries
                    // themselves.
                    context.checkForMetadata = MetadataConfig.SKIP_DIRECTORIES;

                    // Check all files recursively
                    checkFiles(context, fileStat, parentFileId, false);
                }
            }
        } catch (DataFileIOException e) {
            DebugException d = new DebugException(msg("DataFileIOException handling schedule file actions! " + e), e);
            log.warn(d.getMessage(), d);
        } catch (IndexFileClearedException e) {
            DebugException d = new DebugException(
                    msg("BplusTreeCleared handling schedule file actions...rescan!" + e), e);
            log.warn(d.getMessage(), d);
            rsrc.rescanDueToError(this);
        } catch (ControlException e) {
            logMsg.debug("Watcher is not running...stopped file system check.");
            // we don't need this to bubble up.
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Unexpected Exception while handling watched files. " + e), e);
            log.warn(d.getMessage(), d);
        } finally {
            // Always runs, so the target queues close the check and the backup selector is woken
            // even after a failure.
            fileCheckDone();
            logMsgShort.debug("DONE Handling scheduled files - {}", scheduleFileInfo(files));
        }
    }

    /**
     * Builds the batch summary for the start and end log lines. Example: two actions of 10 and 20
     * bytes, with 3 and 0 children totalling 500 and 0 bytes, give "#files=2, size=30,
     * #children=3, sizeOfChildren=500".
     */
    private String scheduleFileInfo(Collection<ScheduledFileAction> files) {
        int numFiles = files.size();
        long size = 0;
        int numChildren = 0;
        long sizeOfChildren = 0;
        for (ScheduledFileAction f : files) {
            size += f.getFileSize();
            numChildren += f.getNumChildren();
            sizeOfChildren += f.getSizeOfChildren();
        }
        return "#files=" + numFiles + ", size=" + size + ", #children=" + numChildren + ", sizeOfChildren=" +
                sizeOfChildren;
    }

    @Override
    public void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
        if (removed) {
            return;
        }
        logMsgShort.trace("START Handling queue change notification. scheduledFileStats={}", scheduledFileStats);
        BackupClientV1[] targets = getTargets();
        for (BackupClientV1 target : targets) {
            FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
            ftsStats.setNumScheduledFiles(scheduledFileStats.getNumFiles());
            ftsStats.setNumScheduledBytes(scheduledFileStats.getNumBytes());
            ftsStats.setNextScheduledTime(scheduledFileStats.getNextScheduledTime());
            rsrc.sendEvent(new BackupStatsChangedEvent(target));
        }
        logMsgShort.trace("DONE Handling queue change notification.");
    }

    void checkFiles(Context ctx, FileStat fileStat, FileId parentFileId, boolean topLevel)
            throws ControlException, DataFileIOException, IndexFileClearedException {

        // throws ControlException if blocked or deactivated..do not catch this
        rsrc.check(this, ctx.scan);

        // return if file doesn't meet criteria for archiving
        if (!isSelected(fileStat)) {
            // A rejected directory is never listed, so none of its children are visited.
            return; //skip if not selected
        }
        // for backing up an entire volume, only go one layer deep to avoid following links outside the volume
        if (SystemProperties.isOs(Os.Macintosh) && !ctx.followVolumes && fileStat.isDirectory() &&
                fileStat.getSafePath().startsWith("/Volumes/")) {
            // Without followVolumes, a directory under /Volumes/ stops the walk. Example: scanning
            // /Users/a reaches a link into /Volumes/Ext and stops there, while scanning
            // /Volumes/Ext itself sets followVolumes and descends.
            return;
        }
        // Mac: skip firmlink alias roots found below a top-level path.
        if (SystemProperties.isOs(Os.Macintosh) && !topLevel && !ctx.followMacSystemVolumes &&
                fileStat.isDirectory() && MacSystemVolumePaths.isFirmlinkAliasRoot(fileStat.getSafePath())) {
            // Top-level paths are never skipped here, so a backup path that is itself an alias
            // root is still walked.
            ctx.recordSkippedAliasRoot(fileStat.getSafePath());
            logMsgShort.trace("Skipping macOS system volume alias - {}", fileStat.getSafePath());
            return;
        }

        try {
            // Create file id
            FileId fileId = FileId.getFileId(fileStat.getSafePath());

            // The stat is taken before this check. A file that vanished since then is treated as
            // gone.
            if (fileStat.exists()) {
                // Add the file to all queues and the FTS and determines if it is a directory.
                BackupFile backupFile = addFileToAll(ctx, fileStat, fileId, parentFileId, topLevel);

                // The directory flag comes from the BackupFile built in addFileToAll, not from the
                // stat, so both sides of the walk agree on it.
                boolean directory = backupFile.isDirectory();
                // If it is a directory then we will add all of the child files recursively.
                if (directory) {
                    // Recursion depth equals the directory depth below the starting path, since
                    // each child goes back through checkFiles.
                    addChildFiles(ctx, fileStat, fileId);
                }

                // Update impending backup file/dirs if we are scanning
                // This must happen after addFileToAll() is run, so that existing entries are overwritten
                if (ctx.scan && rsrc.getBackupPathsListener() != null) {
                    // Example: while scanning, a directory goes to addBackupDirectory and a plain
                    // file to addBackupFile. Watcher batches (scan=false) never notify the
                    // listener.
                    if (directory) {
                        rsrc.getBackupPathsListener().addBackupDirectory(backupFile.getSourceFile());
                    } else {
                        rsrc.getBackupPathsListener().addBackupFile(backupFile.getSourceFile());
                    }
                }

            } else if (!ctx.scan) {
                // outside of the preservation window, produce deleted entries for files that are gone;
                // inside the window deleted files are left alone.
                if (System.currentTimeMillis() >= rsrc.getMigrationArchivePreservationEndTimestamp()) {
                    // A vanished path produces deleted entries only outside the scan: watcher
                    // batches queue a deleted tree, while a scan ignores it here and leaves
                    // deletes to checkAllForDeleted.
                    addDeletedTreeToAll(fileId);
                } else {
                    logMsgShort.debug("Skipping deleted file check due to migration archive preservation window - {}",
                        fileStat);
                }
            }
        } catch (ControlException | IndexFileClearedException e) {
            // Rethrown so that the whole recursion unwinds to scan or handleScheduledFileActions,
            // which decide on stopping or rescanning.
            throw e;
        } catch (DataFileIOException e) {
            // Also rethrown, so that a damaged data file ends the walk instead of failing on each
            // following file.
            throw e;
        } catch (Throwable e) {
            // Out of memory is reported as an event and the walk carries on with the next sibling.
            // Any other error logs this file with its stat and skips it and its subtree.
            if (e instanceof OutOfMemoryError) {
                rsrc.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e,
                        "OutOfMemoryError checking files...closing all target manifests!"));
            } else {
                String msg = msg("Problem adding source file...skipping - fileStat=" + fileStat + ", " + e);
                log.warnWithDebugStack(msg, new DebugException(msg, e));
            }
        }
    }

    /**
     * A file is selected when the metadata handler supports it and the rules select it. A selected
     * directory must also pass the backup-exclusion, source-code and network mount tests. A file
     * the rules reject is still accepted if it is a symlink whose path the rules select as a
     * directory.
     */
    boolean isSelected(FileStat fileStat) {
        // Test to see if filtered....
        IMetadataHandler mh = rsrc.getMetadataHandler();
        // Unsupported entries are rejected before the rules are consulted and are not counted as
        // ignored.
        if (!mh.isSupported(fileStat)) {
            return false;
        }

        // if not filtered then select it for backup
        Path path = new Path(fileStat.getSafePath(), fileStat.isDirectory());
        // The Path carries the stat's directory flag, so directory-only patterns in the rules
        // apply correctly.
        boolean selected = rules.isSelected(path);

        if (selected) {
            // The extra exclusion tests run only for directories. Files depend on the rules alone,
            // but an excluded directory already hides all of its files from the walk.
            if (fileStat.isDirectory()) {
                boolean excludedFromBackup = mh.isExcludedForBackup(fileStat) ||
                        sourceCodeExclusionService.isExcluded(path, config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID)) ||
                        networkMountPointExclusionService.isExcluded(path);
                if (excludedFromBackup) {
                    // skip packages
                    logMsgShort.debug("Excluding from backup...skipping - {}", fileStat);
                    // Unlike a rule rejection, this is not counted in the ignored counter.
                    return false;
                }
            }

            return true;
        } else {
            // if not selected, a symlink may still be selected when checked as a directory path
            path = new Path(fileStat.getSafePath(), true);
            // Example: a symlink to a directory is stat'ed as a non-directory, so a rule matching
            // only directories rejects it. Retesting the same path with the directory flag set
            // lets it through.
            if (fileStat.isSymlink() && rules.isSelected(path)) {
                logMsgShort.info("Including selected symlink directory {}", fileStat);
                return true;
            } else {
                // We can count these files because they are generally metadata or temp files.
                scanStatsV1.incrementNumIgnored();
                // Rejected entries are counted in the scan stats; the log line is trace-level
                // only.
                logMsgShort.trace("Ignoring fileStat={}", fileStat);
                return false;
            }
        }
    }

    /**
     * Lists a directory's children and passes each one through checkFiles with this directory's id
     * as the parent id. On macOS the bulk enumerator is used, and it is closed by
     * try-with-resources even if a child check throws.
     */
    private void addChildFiles(Context ctx, FileStat fileStat, FileId fileId)
            throws IOException {
        if (SystemProperties.isOs(Os.Macintosh)) {
            long fileCount;
            // on MacOS read all the child files in bulk through the directory enumerator
			try (MacDirectoryEnumerator enumerator = new MacDirectoryEnumerator(fileStat.getFile(), false,
					ThrottlerManager.NO_THROTTLE)) {
			    fileCount = 0;
			    File child;
                for (child = enumerator.getNextFile(); child != null; child = enumerator.getNextFile()) {
			        addChildFile(ctx, fileId, child);
                    fileCount++;
	            }
			}
            // Only non-empty directories are logged, after the enumeration so the count is known.
            if (fileCount > 0) {
                logMsgShort.trace("..added directory {}, #files={}", fileStat.getSafePath(), fileCount);
            }
        } else {
            // Other platforms use File.listFiles, which returns null when the directory cannot be
            // read.
            File maybeDir = fileStat.getFile();
            // for other platforms use listFiles()
            File[] children = maybeDir.listFiles();

            // collect extra data when listFiles() returns null for a path that is an existing directory
            if ((children == null) && (fileStat.isDirectory()) && maybeDir.exists() && maybeDir.isDirectory()) {
                // Logged with a debug stack and then treated like an empty directory, so its
                // children are skipped without failing the walk.
                log.infoWithDebugStack("Unable to list children of an existing directory path={}",
                        new DebugRuntimeException(), maybeDir.getAbsolutePath());
            }

            // A null or empty listing adds nothing.
            if (children != null && children.length > 0) {
                logMsgShort.trace("..adding directory {}, #files={}", fileStat.getSafePath(), children.length);
                for (File child : children) {
                    addChildFile(ctx, fileId, child);
                }
            }
        }
    }

    /**
     * Stats each child fresh. The child is never top-level, so macOS alias roots below a backup
     * path are subject to skipping.
     */
    private void addChildFile(Context ctx, FileId fileId, File child) throws IOException {
        FileStat childFileStat = FileStat.getFileStat(child);
        checkFiles(ctx, childFileStat, fileId, false);
    }

    /**
     * Adds the file to the global file todo set, updates the V1 scan stats and queues the file
     * in every target's backup queue.
     */
    BackupFile addFileToAll(Context ctx, FileStat fileStat, FileId fileId, FileId parentFileId, boolean topLevel)
            throws IOException {
        // Every accepted path passes here, so this trace line shows each file as it is recorded.
        logMsgShort.trace("Adding file to all - fileId={}, {}", fileId, fileStat);
        BackupFile backupFile = new BackupFile(fileId, parentFileId, fileStat);

        // update the global FileTodoSet and the scan stats
        try (AcquiredLock ignored = globalFtsLocks.lock(getId())) {
            boolean newFile = true;

            // The index entry records size and modification time, so a later add for the same file
            // can tell what changed.
            FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(backupFile, true, fileStat.length(), fileStat.lastModified());
            // Returns null for a new entry, or the entry it collides with. When that is the same
            // object as fileTodoIndex, nothing is counted again.
            FileTodoIndex existing = globalFileTodoSet.addFileTodoIndex(fileTodoIndex);
            // Example: a file indexed at 100 bytes and now 150 bytes first has 100 subtracted with
            // the old entry's length, then is added again from the new stat, for a net change of
            // +50 bytes.
            if (existing != null) {
                // don't count duplicates (if the file is already added)
                // if different FileTodoIndex then update stats
                if (fileTodoIndex != existing) {
                    // if file has changed then subtract the size of old file and add the size of the new file
                    scanStatsV1.decrementStats(backupFile, existing.getSourceLength());
                    scanStatsV1.incrementStats(fileStat, ctx.scan);
                }
            } else {
                // A file not yet in the index is counted once.
                scanStatsV1.incrementStats(fileStat, ctx.scan);
            }
        }

        // for each target, add the file as needed
        BackupClientV1[] targets = getTargets();
        if (targets.length > 0) {
            // There can be multiple targets, if any of them can get the file then we want to say so as outside this
            // method we care only that at least one is backing it up
            boolean addedToAtLeastOneTarget = false;
            for (BackupClientV1 target : targets) {
                // Cloud targets never receive files excluded for this host. Other targets get them
                // as usual.
                if (target.isCloud() && rules.isExcludedForHost(backupFile.getPath())) {
                    // skip host specific files
                    continue;
                }

                // Each queue decides whether the file needs work. ctx.checkForMetadata controls
                // how far it checks metadata.
                BackupQueue.ProcessTodoResult result = target.getBackupQueue()
                        .addFile(getId(), backupFile, fileStat, topLevel, ctx.checkForMetadata);
                // Any one target queueing the file marks it as new work.
                addedToAtLeastOneTarget |= result.isQueued();
            }
            // if we are actively scanning, and the file is not a directory, update count
            if (ctx.scan && addedToAtLeastOneTarget && !fileStat.isDirectory()) {
                // Example: with two targets where only one queues a changed file, new work is
                // counted once. Directories and watcher batches are never counted.
                scanStatsV1.incrementNumNewWork(backupFile.getSourcePath());
            }
        }
        return backupFile;
    }

    private void clearGlobalFileTodos() throws ControlException {
        rsrc.check(this, true);
        try (AcquiredLock ignored = globalFtsLocks.lock(getId())) {
            logMsg.debug("Clearing global file todo set.");
            globalFileTodoSet.clear();
        } catch (IOException e) {
            String msg = msg("Problem clearing global file todo set! " + e);
            log.warn(msg, new DebugException(msg, e));
        }
    }

    private void clearTargetFileTodos() throws ControlException {
        rsrc.check(this, true);
        BackupClientV1[] targets = getTargets();
        for (BackupClientV1 target : targets) {
            target.clearFileTodos(getId());
        }
    }

    /**
     * Runs checkForDeleted for each target. The checking-for-deletes flag is set for the duration
     * and reset in finally, even when a ControlException ends the run. Inside the migration
     * archive preservation window it returns before touching any target.
     */
    private void checkAllForDeleted(PathSelectionRules exclusionsOverride) throws ControlException {
        // skip while the migration archive preservation window is active
        if (System.currentTimeMillis() < rsrc.getMigrationArchivePreservationEndTimestamp()) {
            logMsg.debug("Skipping checkAllForDeleted: migration archive preservation window is active.");
            return;
        }

        try {
            // While set, the stats report that the delete check is running, and it stays set
            // across all targets.
            scanStatsV1.setCheckingForDeletes(true);
            logMsg.debug("Checking all backup targets for deleted files.");

            // check each target's manifest for deleted files
            BackupClientV1[] targets = getTargets();
            for (BackupClientV1 target : targets) {
                checkForDeleted(target, exclusionsOverride);
            }
        } finally {
            scanStatsV1.setCheckingForDeletes(false);
        }
    }

    private void checkForDeleted(BackupClientV1 target, PathSelectionRules exclusionsOverride) throws ControlException {
        // A null manifest skips this target with an info log. The other targets are still checked.
        AgentManifest manifest = target.getManifestMgr().openManifest();
        if (manifest != null) {
            try {
                logMsg.debug("Start looking for deleted files in FMF. target={}", target);
                Stopwatch st = new Stopwatch();

                // Counters are atomic holders because the lambda below cannot assign local
                // variables.
                AtomicInteger numDeleted = new AtomicInteger(0);
                AtomicInteger numRemoved = new AtomicInteger(0);
                BackupCiphers ciphers = rsrc.getBackupCiphers();

                FileManifest fm = manifest.getFileManifest();
                // iterateFileIds calls the lambda once per file id. A ControlException thrown
                // inside it reaches the catch below and is rethrown.
                fm.iterateFileIds(fileId -> {
                    // Checked for each manifest entry, so a long manifest walk stops promptly when
                    // blocked or deactivated.
                    rsrc.check(this, true);

                    SecureFileVersion svEntry = fm.getSecureBackupFileVersion(fileId);
                    // Entries with no secure version, or whose latest version is already a delete,
                    // need nothing more.
                    if (svEntry != null && !svEntry.getVersion().isDeleted()) {
                        try {
                            // The stored entry is decrypted with the backup ciphers to recover the
                            // path. A CryptoException skips only this entry.
                            BackupFile be = svEntry.getBackupFile().toBackupFile(ciphers);
                            Path path = be.getPath();

                            boolean exists;
                            // The lock is held just for this lookup, not across the queue calls.
                            try (AcquiredLock ignored = globalFtsLocks.lock(getId())) {
                                exists = globalFileTodoSet.containsFileTodoIndex(fileId);
                            }

                            // Example: a file still on disk and seen by the scan is kept, except
                            // on a cloud target where a host-excluded path is still examined, so
                            // it can be queued as removed.
                            if (!exists || (target.isCloud() && isExcludedForHost(path))) {
                                // a deleted file that is not targeted for removal/delete
                                // check if it is excluded
                                boolean selected = rules.isWithinPathSet(path);
                                // Paths outside the backup path set are left untouched, so
                                // narrowing the selection does not delete their backups here.
                                if (selected) {
                                    // check if it has a root (could be network drive not currently available)
                                    boolean hasRoot = roots.get().hasRoot(path);
                                    // A path whose volume is not present, such as an unmounted
                                    // network drive, is skipped rather than marked deleted.
                                    if (hasRoot) {
                                        // Excluded by current configuration means the file is
                                        // removed from the backup. Otherwise it is treated as
                                        // deleted from disk.
                                        if (isFileExcluded(target, path, exclusionsOverride)) {
                                            // configuration changed since last backup...removing file
                                            target.getBackupQueue().addRemovedFileTodoIndex(getId(), be);
                                            numRemoved.incrementAndGet();
                                        } else {
                                            // if a 'resource file' check if their parent is in any FTS and if so, skip
                                            if (be.isResourceFile()) {
                                                FileId parentFileId = be.getParentFileId();
                                                boolean parentExists;
                                                try (AcquiredLock ignored = globalFtsLocks.lock(getId())) {
                                                    parentExists = globalFileTodoSet.containsFileTodoIndex(parentFileId);
                                                }
                                                if (parentExists) {
                                                    // Returning from the lambda ends work on this file
                                                    // id only; the iteration continues.
                                                    return;
                                                }
                                            }
                                            boolean added =
                                                    target.getBackupQueue().addDeletedFileTodoIndex(getId(), be, svEntry.getVersion());
                                            // The queue can refuse the entry, in which case it is
                                            // not counted.
                                            if (added) {
                                                numDeleted.incrementAndGet();
                                            }
                                        }
                                    }
                                }  // selected
                            }
                        } catch (CryptoException e) {
                            // Logged with the entry and target; the walk continues with the next
                            // file id.
                            logMsg.warn("CryptoException looking for deleted files in FMF - entry={}, target={}",
                                        svEntry, target, e);
                        }
                    }
                } );
                // One summary line per target with both counts and the elapsed time.
                logMsg.debug(
                        "Done looking for deleted files in FMF - numDeleted={}, numRemoved={}, time(ms)={}, target={}",
                        numDeleted.get(), numRemoved.get(), st.stop(), target);
            } catch (ControlException e) {
                // Rethrown so that checkAllForDeleted and scan see the stop. The finally block
                // still closes the manifest.
                throw e; //blocked or deactivated..do not catch this
            } catch (IOException e) {
                // An IOException ends the walk of this target's manifest. The remaining targets
                // are still checked.
                logMsg.warn("IOException looking for deleted files in FMF - target={}", target, e);
            } finally {
                // Closes the manifest through the same manager that opened it, on every path once
                // it was opened.
                target.getManifestMgr().closeManifest(manifest);
            }
        } else {
            // No close is needed, since nothing was opened.
            logMsg.info("Failed to open Manifest during check for deleted...skipping");
        }
    }

    /**
     * Without an override, a path counts as excluded when the rules exclude it for this kind of
     * target or either exclusion service does. With an override, only the override's rules decide.
     */
    private boolean isFileExcluded(BackupClientV1 target, Path path, PathSelectionRules legalHoldOverride) {
        if (legalHoldOverride == null) {
            return rules.isExcluded(path, target.isCloud())
                    || sourceCodeExclusionService.isExcluded(path, config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))
                    || networkMountPointExclusionService.isExcluded(path);
        } else {
            return legalHoldOverride.isExcluded(path, target.isCloud());
        }
    }

    // for each target, add the deleted tree to its queue; the V1 stats are decremented only once
    void addDeletedTreeToAll(FileId fileId) throws Exception {
        // Called from checkFiles for vanished paths outside scans. With no targets nothing is
        // queued and the stats are left unchanged.
        BackupClientV1[] targets = getTargets();
        boolean haveAlreadyDecremented = false;
        for (BackupClientV1 target : targets) {
            // Each queue returns the files and lengths it marked as deleted, for adjusting the
            // stats.
            Set<Pair<BackupFile, Long>> decrementTodos = target.getBackupQueue().addDeletedTree(getId(), fileId);
            // Example: with three targets the tree is queued on all three, but the stats are
            // reduced only from the first target's set, so the totals drop once.
            if (!haveAlreadyDecremented) {
                haveAlreadyDecremented = true;
                decrementV1Stats(decrementTodos);
            }
        }
    }

    /**
     * @param decrementTodos Pairs of: BackupFile Pair&lt;BackupFile be, Long length&gt;.
     */
    private void decrementV1Stats(Set<Pair<BackupFile, Long>> decrementTodos) {
        // Each pair is a file and its length, subtracted from the V1 totals.
        for (Pair<BackupFile, Long> decrementTodo : decrementTodos) {
            scanStatsV1.decrementStats(decrementTodo.getOne(), decrementTodo.getTwo());
        }
    }

    /**
     * Tells every target queue a scan is starting for this set. An IOException from any queue
     * reaches scan's catch-all.
     */
    private void scanStarted() throws IOException {
        BackupClientV1[] targets = getTargets();
        for (BackupClientV1 target : targets) {
            target.getBackupQueue().scanStarted(getId());
        }
    }

    /**
     * @param completed true if the scan finished successfully, false if it was stopped/deactivated/blocked.
     */
    private void scanStopped(boolean completed) {
        // Totals are read once, so every target gets the same numbers.
        int numFiles = scanStatsV1.getTotalFiles();
        long numBytes = scanStatsV1.getTotalSize();
        BackupClientV1[] targets = getTargets();
        for (BackupClientV1 target : targets) {
            // completed=false tells the queues the scan was stopped part way through.
            target.getBackupQueue().scanDone(getId(), numFiles, numBytes, completed);
        }
        // The stop event carries the stats object itself, followed by a separate stats-changed
        // event.
        rsrc.sendEvent(new ScanStoppedEvent(getId(), completed, scanStatsV1));
        sendStatsChanged();
    }

    /**
     * Broadcasts the V1 stats. Used after scans and after watcher batches.
     */
    private void sendStatsChanged() {
        rsrc.sendEvent(new ScanStatsChangedEvent(getId(), scanStatsV1));
    }

    /**
     * Each queue is told before the batch starts, and a stats event goes out per target. An
     * IOException from any queue aborts the batch, and fileCheckDone still runs.
     */
    private void fileCheckStarted() throws IOException {
        BackupClientV1[] targets = getTargets();
        for (BackupClientV1 target : targets) {
            target.getBackupQueue().fileCheckStarted(getId());
            rsrc.sendEvent(new BackupStatsChangedEvent(target));
        }
    }

    /**
     * The wakeup sits in finally, so the backup selector is woken even if a queue throws while
     * finishing.
     */
    private void fileCheckDone() {
        try {
            BackupClientV1[] targets = getTargets();
            for (BackupClientV1 target : targets) {
                target.getBackupQueue().fileCheckDone(getId());
            }
            sendStatsChanged();
        } finally {
            rsrc.wakeupBackupSelector(WakeupCode.FileCheckDone);
        }
    }

    /**
     * Returns true when the new volume's root contains at least one missing backup path. In that
     * case the last scan is cleared and delete checks are turned on, so the next scan revisits
     * everything.
     */
    boolean volumeAdded(Volume volume) {
        if (removed) {
            return false;
        }
        boolean missingAdded = false;
        File root = volume.rootDir();
        // Cheap emptiness test before building the root path. Its result can be stale, and the
        // loop re-checks under the lock.
        if (!missingPaths.isEmpty()) {
            Path rootPath = new Path(fileUtilityService.getSafePath(root, SystemProperties.getOs()), true);
            // Iterating a synchronized set requires holding its monitor. Otherwise a concurrent
            // add from volumeRemoved or getPathsToScan could break the iteration.
            synchronized (missingPaths){
                for (Path path : missingPaths) {
                    // Example: volume root /Volumes/Ext contains the missing path
                    // /Volumes/Ext/Docs, which triggers the rescan. The loop continues, so every
                    // matching path is logged.
                    if (rootPath.contains(path)) {
                        logMsgShort.info("Root added for a missing path={}", path);
                        missingAdded = true;
                    }
                }
            }
        }
        if (missingAdded) {
            logMsgShort.info("Missing paths have been added, rescanning");
            // Both calls save the stats, so the cleared scan and the delete flag survive a
            // restart.
            clearLastScan();
            setCheckForDeletes(true);
        }
        return missingAdded;
    }

    /**
     * Only records the missing paths; no rescan starts here. volumeAdded later uses these entries
     * to trigger a rescan.
     */
    void volumeRemoved(Volume volume) {
        if (removed) {
            return;
        }
        // log that a path was lost and remember it as missing; the next rescan deals with it
        File root = volume.rootDir();
        Path rootPath = new Path(fileUtilityService.getSafePath(root, SystemProperties.getOs()), true);
        // Every selected path on the removed volume is added, including ones already missing. The
        // set ignores duplicates.
        Collection<Path> paths = rules.getAllSelectedPaths();
        for (Path path : paths) {
            if (rootPath.contains(path)) {
                logMsgShort.info("Root removed for a backup path={}", path);
                missingPaths.add(path);
            }
        }
    }

    public void setScanStatsInTarget(BackupClientV1 target) {
        if (removed) {
            return;
        }
        boolean scanning = scanStatsV1.isScanning();
        int numFiles = scanStatsV1.getTotalFiles();
        long numBytes = scanStatsV1.getTotalSize();
        logMsgShort.info("Setting scan stats in target={}, scanning={}, numFiles={}, numBytes={}, stats={}",
                         target.getIdPair(), scanning, numFiles, numBytes, scanStatsV1);
        FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
        ftsStats.setScanning(scanning);
        ftsStats.setNumFilesScanned(numFiles);
        ftsStats.setNumBytesScanned(numBytes);
    }

    /**
     * Update targets based on backup config.
     * @param setup - Whether or not we are in the setup phase (i.e. true === we aren't ready to scan yet).
     */
    void updateTargets(boolean setup) {
        // Sometimes runs as deferred work after tearDown; the removed flag makes it a no-op then.
        if (removed) { //sometimes things queue up to be done later; if this is one of them, just quit
            return;
        }
        // remove any targets not in the config
        for (BackupClientV1 target : getTargets()) {
            // Example: the config lists targets A and B while the set holds B and C. C is removed
            // here and A is added below.
            boolean valid = config.destinations.containsKey(target.getTargetId());
            if (!valid) {
                removeTarget(target);
            }
        }

        // add any targets in the config
        Set<Long> existingGuids = getTargetGuids();
        // Ids are compared to the set of ids taken after the removals, so a target is never added
        // twice.
        Set<Long> assignedGuids = config.destinations.keySet();
        for (Long guid : assignedGuids) {
            boolean exists = existingGuids.contains(guid);
            if (!exists) {
                // A guid with no client from the resource is skipped until a later update.
                BackupClientV1 target = rsrc.getBackupClient(guid);
                if (target != null) {
                    addTarget(target, setup);
                }
            }
        }
    }

    /**
     * @param setup true if should set up target with possibility of being in set up. Don't worry about global file todo
     * in that case (thereby letting the scan and/or handshake do the work)
     */
    private void addTarget(BackupClientV1 target, boolean setup) {
        try {
            synchronized (targetsMonitor) {
                boolean added = add(target);
                if (added) {
                    // In setup the target starts empty, and the coming scan or handshake fills it,
                    // so the global set is not copied.
                    if (setup) {
                        target.addBackupFileTodoSet(getId(), null);
                    } else {
                        logMsgShort.debug("Adding a new target to backup set - target={}", target);
                        // The per-id lock is taken while holding targetsMonitor. Code that needs
                        // both must take them in this order.
                        try (AcquiredLock ignored = globalFtsLocks.lock(getId())) {
                            target.addBackupFileTodoSet(getId(), globalFileTodoSet);
                        }
                    }
                }
            }
            // Runs outside the monitor, and also when add returned false because the target was
            // already present.
            setScanStatsInTarget(target);
        } catch (IOException e) {
            String msg = msg("Problem copying global file todo set...rescan " + e + ", target=" + target);
            log.warn(msg, new DebugException(msg, e));
            rsrc.rescanDueToError(this);
        }
    }

    /**
     * Adds client if it does not already exist.
     */
    boolean add(BackupClientV1 target) {
        // Asserts a non-null target only when assertions are enabled.
        assert target != null;
        synchronized (targetsMonitor) {
            // Duplicate target ids are rejected, so the array holds at most one client per target
            // id.
            for (BackupClientV1 existing : targets) {
                if (existing.getTargetId() == target.getTargetId()) {
                    return false;
                }
            }
            // Builds a new array instead of changing the old one, so snapshots held by other
            // threads stay valid.
            ArrayList<BackupClientV1> list = new ArrayList(Arrays.asList(targets));
            list.add(target);
            targets = list.toArray(new BackupClientV1[0]);
            return true;
        }
    }

    private void removeTarget(BackupClientV1 target) {
        // Local flag for this removal; it shadows the set's own removed field inside this method.
        boolean removed = false;
        synchronized (targetsMonitor) {
            ArrayList<BackupClientV1> list = new ArrayList(Arrays.asList(targets));
            Iterator<BackupClientV1> iterator = list.iterator();
            while (iterator.hasNext()) {
                BackupClientV1 existing = iterator.next();
                if (existing.getTargetId() == target.getTargetId()) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                // The array is replaced only when a target was actually found.
                targets = list.toArray(new BackupClientV1[0]);
            }
        }
        if (removed) {
            target.deleteBackupFileTodoSet(getId());
        }
    }

    /**
     * Returns the current array reference. The array is never changed after publication, so
     * callers iterate a stable snapshot.
     */
    private BackupClientV1[] getTargets() {
        synchronized (targetsMonitor) {
            return targets;
        }
    }

    /**
     * Collects the ids of the current targets under the monitor, for the comparison in
     * updateTargets.
     */
    private Set<Long> getTargetGuids() {
        synchronized (targetsMonitor) {
            Set<Long> guids = new HashSet(targets.length);
            for (BackupClientV1 target : targets) {
                guids.add(target.getTargetId());
            }
            return guids;
        }
    }

    /**
     * Determine if we should scan now or wait to scan.
     * @param scanNow - A special flag marked as true if we are going to scan this backup set NOW EVEN IF IT ISN'T
     * desirable
     * @return whether we should scan or not
     */
    boolean shouldScan(boolean scanNow) {
        // Set only by the missed-daily and interval branches. Only those turn on the
        // check-for-deletes flag at the end, while scanNow does not.
        boolean intervalReached = false;
        boolean shouldScan = false;

        if (removed) {
            return false;
        }

        //must have V1 targets
        if (targets.length == 0) {
            // Note that this does not apply to virtual targets. Don't use getTargets() here.
            log.debug("Not running V1 scan on backup set '{}' because it has no V1 targets", config.getName());
            // A set with no targets is never scanned, not even when scanNow is true.
            return false;
        }

        //preservation-only sets are not scanned
        if (PreservationOnlyBackupSets.isPreservationOnly(config)) {
            log.debug("Not running V1 scan on backup set '{}' because it is a preservation-only migration set", config.getName());
            // Preservation-only sets are never scanned, even on request.
            return false;
        }

        // always scan if needed
        if (scanNow) {
            // scanNow overrides the run window and the interval check.
            logMsg.info("shouldScan: Scan now because 'scanNow' was issued.");
            shouldScan = true;
        } else if (missedScheduledDailyScan()) {
            logMsg.info("shouldScan: Force scan because the last scheduled verification scan was missed or never completed.");
            shouldScan = true;
            intervalReached = true;
        } else if (isWithinRunWindow()) {  // if in window the check for scan needed
            // A required scan short-circuits the interval check, so the interval is only computed
            // when needed.
            boolean scanRequired = scanRequired();
            // OR used for performance
            shouldScan = scanRequired;
            // Only an interval-driven scan sets intervalReached, which then turns on the delete
            // check.
            if (!shouldScan) {
                intervalReached = hasScanIntervalBeenReached();
                shouldScan = intervalReached;
            }
            if (shouldScan) {
                logMsg.info("shouldScan: Scanning within backup window because scanRequired={} or intervalReached={}",
                            scanRequired, intervalReached);
            }
        }
        // when scanning because the scan interval was reached, also check for deletes
        if (shouldScan && !scanStatsV1.shouldCheckForDeletes() && intervalReached) {
            // Saved at once, so the scan about to run reads the flag and runs the delete check.
            scanStatsV1.setCheckForDeletes(true);
            scanStatsV1.save();
        }
        return shouldScan;
    }

    /**
     * Determines if the backup set missed its daily scan or if the scan never completed (and was retried).
     */
    boolean missedScheduledDailyScan() {
        // Sets not on a daily schedule never report a missed daily scan.
        if (!scanTimeUtil.isScheduledDailyScan(config)) {
            return false;
        }
        // The last completed date comes from the proxy's active stats rather than the V1 stats.
        return scanTimeUtil.missedScheduledDailyScan(config, getScanStats().getLastCompletedScanDate());
    }

    /**
     * Forces a scan when no scan has ever completed, or when there are rules but the backup paths
     * listener has none loaded.
     */
    private boolean scanRequired() {
        long lastCompletedScanDate = scanStatsV1.getLastCompletedScanDate();
        // see if we have scanned before or not. if not, scan now
        if (lastCompletedScanDate == 0) {
            // A zero completion date means never completed, for example right after a reset.
            logMsg.info("scanRequired: Scan now because there is no last completed scan date.");
            return true;
        }

        // scan if there are backup paths but the paths listener doesn't have backup paths loaded
        if ((rsrc.getBackupPathsListener() != null) && !rules.isEmpty()) {
            // The listener's backup paths are only filled by scans, so an empty listener means a
            // scan is needed to rebuild it.
            if (!rsrc.getBackupPathsListener().hasBackupPaths()) {
                logMsg.info("scanRequired: PATHS LISTENER: Scan now because the paths listener does not have paths loaded.");
                return true;
            }
        }

        return false;
    }

    /**
     * Daily schedules go to ScanTimeUtil. Otherwise the scan is due once the time since the last
     * completed scan is strictly greater than scanInterval in milliseconds.
     */
    private boolean hasScanIntervalBeenReached() {
        long lastCompletedScanDate = scanStatsV1.getLastCompletedScanDate();
        Date lastCompleted = new Date(lastCompletedScanDate);
        long scanInterval = config.scanInterval.getValue();

        // daily scan
        if (scanTimeUtil.isScheduledDailyScan(config)) {
            return scanTimeUtil.isTimeForScheduledDailyScan(lastCompletedScanDate, config);
        } // minutely or hourly scan
        else {
            long now = Time.getNowInMillis();
            // Example: interval 3600000 ms with the last scan at 10:00:00. At 11:00:01 the gap is
            // 3601000 and a scan is due; at exactly 11:00:00 it is not.
            if ((now - lastCompletedScanDate) > scanInterval) {
                logMsg.info(
                        "hasIntervalBeenReached: MINUTELY/HOURLY: Scan now because scan interval has been reached - scanInterval={}, now={}, lastCompleted={}",
                        scanInterval, new Date(now), lastCompleted);
                return true;
            }
            return false;
        }
    }

    public boolean watchFiles() {
        return true;
    }

    /**
     * scanInterval and scanTime both send ScanTimeModifiedEvent, so one handler serves both.
     * Retention policy changes are subscribed through the policy's own method.
     */
    private void addConfigListeners() {
        config.backupPaths.pathSet.addListener(configListener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        config.backupPaths.agentManagedPathSet
                .addListener(configListener, BackupPathsConfig.Events.AgentManagedPathSetModifiedEvent.class);
        config.backupPaths.userExcludes
                .addListener(configListener, BackupPathsConfig.Events.UserExcludesModifiedEvent.class);
        systemExcludes.addListener(configListener, BackupConfig.Events.SystemExcludesModifiedEvent.class);
        hostSystemExcludes.addListener(configListener, BackupConfig.Events.HostSystemExcludesModifiedEvent.class);

        config.scanInterval.addListener(configListener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
        config.scanTime.addListener(configListener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
        config.backupRunWindow.addListener(configListener, BackupSetConfig.Events.BackupRunWindowModifiedEvent.class);

        config.retentionPolicy.listenForRetentionPolicyChanges(configListener);
        config.retentionPolicy.backupFrequency
                .addListener(configListener, RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent.class);
        config.watchFiles.addListener(configListener, BackupSetConfig.Events.WatchFilesModifiedEvent.class);

        config.destinations.addListener(configListener, BackupSetConfig.Events.DestinationsModifiedEvent.class);
    }

    /**
     * Removes this set's listener from every item that addConfigListeners registered it on, so a
     * removed set no longer reacts to config changes.
     */
    private void removeConfigListeners() {
        config.backupPaths.pathSet.removeListener(configListener);
        config.backupPaths.agentManagedPathSet.removeListener(configListener);
        config.backupPaths.userExcludes.removeListener(configListener);
        systemExcludes.removeListener(configListener);
        hostSystemExcludes.removeListener(configListener);
        config.scanInterval.removeListener(configListener);
        config.scanTime.removeListener(configListener);
        config.backupRunWindow.removeListener(configListener);
        config.retentionPolicy.stopListeningForRetentionPolicyChanges(configListener);
        config.retentionPolicy.backupFrequency.removeListener(configListener);
        config.watchFiles.removeListener(configListener);
        config.destinations.removeListener(configListener);
    }

    /**
     * One handleEvent overload exists for each event class registered in addConfigListeners. Path
     * and exclude changes rebuild the rules and rescan, schedule changes wake the scanner or
     * selector, and destination changes refresh the targets.
     */
    public final class ConfigListener {
        public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
            // Path set edits, like agent-managed path edits, go through updateWatchPaths.
            log.debug("PathSetModifiedEvent received, backupPaths={}", config.backupPaths.pathSet);
            updateWatchPaths();
        }

        public void handleEvent(BackupPathsConfig.Events.AgentManagedPathSetModifiedEvent event) {
            log.debug("AgentManagedPathSetModifiedEvent received, agentManagedPaths={}",
                      config.backupPaths.agentManagedPathSet);
            updateWatchPaths();
        }

        public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
            // Exclude-only changes rebuild the rules and rescan but do not refresh the watched
            // paths.
            BackupSet.this.backupPathsChanged();
        }

        public void handleEvent(BackupConfig.Events.SystemExcludesModifiedEvent event) {
            BackupSet.this.backupPathsChanged();
        }

        public void handleEvent(BackupConfig.Events.HostSystemExcludesModifiedEvent event) {
            BackupSet.this.backupPathsChanged();
        }

        public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent event) {
            // Both the backup selector and the scanner are woken, so the new window is applied
            // without waiting for their next cycle.
            rsrc.wakeupBackupSelector(WakeupCode.BackupRunWindowChanged);
            rsrc.wakeupBackupScanner();
        }

        public void handleEvent(BackupSetConfig.Events.ScanTimeModifiedEvent event) {
            // Reset last completed scan date means the scan will be done again in the backup thread.
            long lastCompletedScanDate = scanStatsV1.getLastCompletedScanDate();
            // Skipped when no scan has completed yet. The scanner is woken in any case.
            if (lastCompletedScanDate > 0) {
                logMsg.info("ScanModifiedEvent: Resetting last completed scan date.");
                scanStatsV1.resetLastCompletedScanDate();
                scanStatsV1.save();
            }
            rsrc.wakeupBackupScanner();
        }

        /**
         * Stamps the backup paths and the retention policy itself as modified, then announces the
         * change with this set's id.
         */
        public void handleEvent(RetentionPolicyConfig.Events.RetentionPolicyModifiedEvent event) {
            // record that backup paths was last modified
            // otherwise when we reindexed backup path changes would seem missed
            config.backupPaths.setLastModifiedToNow();
            // record the change
            config.retentionPolicy.lastModified.setValue(System.currentTimeMillis());
            rsrc.sendEvent(new BackupSetRetentionPolicyChangedEvent(getId()));
        }

        public void handleEvent(RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent event) {
            // The watcher's delay is updated first, and then each target recomputes its next
            // backup time.
            rsrc.updateBackupFrequency(BackupSet.this, getScheduledDelay());

            // recompute each target's next backup time
            BackupClientV1[] targets = getTargets();
            for (BackupClientV1 target : targets) {
                target.setNextBackupTimestamp(getId(), "Backup frequency changed");
            }
        }

        public void handleEvent(BackupSetConfig.Events.WatchFilesModifiedEvent event) {
            // The watcher refresh is requested without changing the rules.
            rsrc.updateWatchPaths(true);
        }

        public void handleEvent(BackupSetConfig.Events.DestinationsModifiedEvent event) {
            // record that backup paths was last modified
            // otherwise when we reindexed backup path changes would seem missed
            config.backupPaths.setLastModifiedToNow();
            // Targets are updated through the resource for all sets, not by calling updateTargets
            // directly.
            rsrc.updateBackupSets();
            rsrc.sendEvent(new BackupSetDestinationsChangedEvent(getId()));
        }

        private void updateWatchPaths() {
            // record that backup paths was last modified
            // otherwise when we reindexed backup path changes would seem missed
            config.backupPaths.setLastModifiedToNow();
            // update the rules and rescan on each path set change
            BackupSet.this.backupPathsChanged();
            // Called after the rules are rebuilt, so the watcher sees the new top-level paths from
            // getPathsToWatch.
            rsrc.updateWatchPaths(true);
            rsrc.sendEvent(new BackupSetPathsChangedEvent(getId()));
        }
    }

    /**
     * Per-walk state: one per full scan and one per watcher action. It carries the scan flag, the
     * metadata mode, the volume-follow switches and the count of skipped macOS alias roots.
     */
    static class Context {
        // Bound the number of distinct skipped aliased subtree roots reported per scan.
        private static final int MAX_REPORTED_ALIAS_ROOTS = 32;

        /**
         * Decides the scan-only behaviour in checkFiles and addFileToAll: listener updates,
         * new-work counts, and no deleted trees.
         */
        private final boolean scan;
        /**
         * Starts false and is set by scanIndividualPath for /Volumes/ paths. Watcher contexts
         * never set it.
         */
        private boolean followVolumes;
        /**
         * Default for watcher contexts until a caller sets another mode.
         */
        private MetadataConfig checkForMetadata = MetadataConfig.SKIP_ALL;
        private final Set<String> skippedAliasRoots = new LinkedHashSet<>();
        /**
         * Counts every skipped root, duplicates included, beyond the reporting cap.
         */
        private int numSkippedAliasRoots;
        /**
         * Set per top-level path in scanIndividualPath or by setFollowMacSystemVolumes; while
         * true, aliased subtrees are walked.
         */
        private boolean followMacSystemVolumes;

        Context(boolean scan) {
            this.scan = scan;
        }

        Context(boolean scan, MetadataConfig checkForMetadata) {
            this(scan);
            this.checkForMetadata = checkForMetadata;
        }

        // Explicitly opt in to following macOS firmlink aliases.
        void setFollowMacSystemVolumes(boolean followMacSystemVolumes) {
            this.followMacSystemVolumes = followMacSystemVolumes;
        }

        /**
         * Example: 40 skip records give a count of 40, while the set keeps at most the first 32
         * distinct paths. A repeated path raises the count but adds nothing to the set.
         */
        void recordSkippedAliasRoot(String safePath) {
            numSkippedAliasRoots++;
            if (skippedAliasRoots.size() < MAX_REPORTED_ALIAS_ROOTS) {
                skippedAliasRoots.add(safePath);
            }
        }

        int getNumSkippedAliasRoots() {
            return numSkippedAliasRoots;
        }

        /**
         * Read-only view, so callers cannot change the recorded roots.
         */
        Set<String> getSkippedAliasRoots() {
            return Collections.unmodifiableSet(skippedAliasRoots);
        }
    }

    private String getLogPrefix() {
        // Prefix shared by all logger output and by msg().
        return "BSM:: SET-" + config.getId() + ": ";
    }

    private String getLogSuffix() {
        // The suffix embeds toString(), so every logMsg line carries the full set state.
        return "; " + this;
    }

    /**
     * Wraps exception messages in the same prefix and suffix as the loggers.
     */
    private String msg(String msg) {
        return getLogPrefix() + msg + getLogSuffix();
    }

    @Override
    public int compareTo(BackupSet other) {
        // Ordered first by the backup sets comparator over the configs. Equal configs fall back to
        // id order, so two different sets compare as equal only if their ids match.
        int compare = comparator.compare(config, other.config);
        if (compare == 0) {
            compare = this.getId().compareTo(other.getId());
        }
        return compare;
    }

    @Override
    public String toString() {
        // Includes stats, schedule, rules and the target count. Kept to plain field reads and
        // string building because every logMsg line calls it.
        return getClass().getSimpleName() + "@" + this.hashCode() +
                "[ backupSetId=" + getId() + ", removed?=" + removed + ", fileTodoSet=" + globalFileTodoSet +
                ", scanStatsV1=" + scanStatsV1 +
                ", lastCompletedScanDate=" + scanStatsV1.getLastCompletedScanDate() +
                ", backupSchedule=" + config.backupRunWindow +
                ", scanTime=" + config.scanTime +
                ", scanInterval=" + config.scanInterval +
                ", rules=" + rules +
                ", scanProxy=" + scanProxy + ", #targets=" + targets.length +
                " ]";
    }

    /**
     * This class really exists just so that the modification monitor will be easy to find.
     * In this case, the modification monitor is the list of targets.
     */
    private static class BackupClientsMonitor {
    }
}
