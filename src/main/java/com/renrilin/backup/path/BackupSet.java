package com.renrilin.backup.path;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.IScanProxy;
import com.renrilin.backup.RunWindow;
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
import com.renrilin.backup.manifest.IArchiveFileNames;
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

import javax.annotation.Nullable;

/**
 * Instances sort by the backup sets comparator applied to their configs, with the set id breaking
 * ties, so two sets compare equal only when both agree.
 */
public class BackupSet implements IScheduledFilePaths, Comparable<BackupSet> {
  private static final Logger log = LoggerFactory.getLogger(BackupSet.class);
  /**
   * Both loggers prefix each message with the set id; logMsg also appends toString(), so its lines
   * carry the full state of the set while logMsgShort lines stay short.
   */
  private final Logger logMsgShort;
  private final Logger logMsg;

  /**
   * Static and keyed by backup set id, so every BackupSet object that shares an id also shares one
   * lock; each read or write of globalFileTodoSet in this class holds the lock for getId().
   */
  public static final KeyedLocker<Long> globalFtsLocks = new KeyedLocker<Long>();

  private final IBackupSetResource rsrc;
  private final BackupSetConfig config;
  private final IListener configListener;

  /**
   * Insertion-ordered and wrapped for synchronization. getPathsToScan clears and refills it, and
   * volumeRemoved adds to it. volumeAdded reads it, and the end of a scan checks whether it is
   * empty to decide whether the delete check must run again.
   */
  private final Set<Path> missingPaths = Collections.synchronizedSet(new LinkedHashSet<Path>());

  /**
   * Persisted under the cache directory and keyed by set id; scanStatsV3 wraps this same object,
   * so both views report the same counts.
   */
  @VisibleForTesting final ScanStats scanStatsV1;
  private final ScanStatsV3 scanStatsV3;
  private final IScanProxy scanProxy;
  private final FileTodoSet globalFileTodoSet;

  /**
   * Not final because backupPathsChanged replaces it whenever paths or excludes change; the
   * package constructor that takes rules overwrites the value built during construction.
   */
  private PathSelectionRules rules;
  /**
   * Holds a File for each top-level selected path; isTopLevel matches by File equality, so a File
   * built from a different spelling of the same path does not match.
   */
  private final HashSet<File> topLevelFiles = new HashSet<File>();

  private final BackupSetsConfigMap.BackupSetsComparator comparator = new BackupSetsConfigMap.BackupSetsComparator();

  /**
   * Never changed in place: add, removeTarget and tearDown swap in a new array under
   * targetsMonitor, so a snapshot returned by getTargets can be iterated without holding the
   * monitor.
   */
  private BackupClientV1[] targets = new BackupClientV1[0];
  private final BackupClientsMonitor targetsMonitor = new BackupClientsMonitor();

  private final PatternListConfigItem systemExcludes;
  private IPatternList preservationCloudExclusions;
  private final PatternListConfigItem hostSystemExcludes;

  /**
   * Set once by tearDown; scan, watcher callbacks, volume events and updateTargets check it first
   * and return without doing anything.
   */
  private volatile boolean removed = false;

  private final ScanTimeUtil scanTimeUtil;
  protected FileUtilityService fileUtilityService = new FileUtilityService();
  private final SourceCodeExclusionService sourceCodeExclusionService;
  private final NetworkMountPointExclusionService networkMountPointExclusionService;
  private final VolumeWatcher volumeWatcher;
  private final Supplier<RootPaths> roots;

  public BackupSet(
      IBackupSetResource rsrc,
      BackupSetConfig config,
      PatternListConfigItem systemExcludes,
      PatternListConfigItem hostSystemExcludes,
      IScanProxy scanProxy,
      SourceCodeExclusionService sourceCodeExclusionService,
      NetworkMountPointExclusionService networkMountPointExclusionService,
      VolumeWatcher volumeWatcher) {
    this(
        rsrc,
        config,
        systemExcludes,
        hostSystemExcludes,
        scanProxy,
        new ScanTimeUtil(),
        null,
        sourceCodeExclusionService,
        networkMountPointExclusionService,
        volumeWatcher);
  }

  /**
   * Runs the full setup of the delegated constructor, including building rules from config, and
   * only then installs the given rules.
   */
  BackupSet(
      IBackupSetResource rsrc,
      BackupSetConfig config,
      PatternListConfigItem systemExcludes,
      PatternListConfigItem hostSystemExcludes,
      IScanProxy scanProxy,
      ScanTimeUtil scanTimeUtil,
      PathSelectionRules rules,
      @Nullable FileTodoSet fileTodoSet,
      SourceCodeExclusionService sourceCodeExclusionService,
      NetworkMountPointExclusionService networkMountPointExclusionService,
      VolumeWatcher volumeWatcher) {

    this(
        rsrc,
        config,
        systemExcludes,
        hostSystemExcludes,
        scanProxy,
        scanTimeUtil,
        fileTodoSet,
        sourceCodeExclusionService,
        networkMountPointExclusionService,
        volumeWatcher);
    // Assigned after the delegate's backupPathsChanged(true) has run, so these rules win;
    // topLevelFiles still reflects the rules built from config.
    this.rules = rules;
  }

  BackupSet(
      IBackupSetResource rsrc,
      BackupSetConfig config,
      PatternListConfigItem systemExcludes,
      PatternListConfigItem hostSystemExcludes,
      IScanProxy scanProxy,
      ScanTimeUtil scanTimeUtil,
      @Nullable FileTodoSet fileTodoSet,
      SourceCodeExclusionService sourceCodeExclusionService,
      NetworkMountPointExclusionService networkMountPointExclusionService,
      VolumeWatcher volumeWatcher) {

    // The prefix and suffix suppliers run only when a message is logged, so they can refer to
    // fields assigned later in this constructor.
    logMsgShort =
        LoggerFactory.getLogger(BackupSet.class, this::getLogPrefix, () -> "");
    logMsg =
        LoggerFactory.getLogger(BackupSet.class, this::getLogPrefix, this::getLogSuffix);

    this.rsrc = rsrc;
    this.config = config;
    this.systemExcludes = systemExcludes;
    this.preservationCloudExclusions = new OsPatternList();
    this.hostSystemExcludes = hostSystemExcludes;

    this.configListener = new Listener(new ConfigListener());
    this.scanTimeUtil = scanTimeUtil;
    // Keyed by set id and loaded from the file at getScanStatsPath(); the same id is used to
    // register both stats views with the scan proxy below.
    scanStatsV1 = ScanStats.getInstance(BackupSetId.of(getId()), getScanStatsPath());
    scanStatsV3 = new ScanStatsV3(scanStatsV1);
    this.scanProxy = scanProxy;
    this.scanProxy.setV1ScanStats(BackupSetId.of(getId()), scanStatsV1);
    this.scanProxy.setV3ScanStats(BackupSetId.of(getId()), scanStatsV3);

    globalFileTodoSet =
        (fileTodoSet != null) ? fileTodoSet : new FileTodoSet(getFileTodoSetPath());

    addConfigListeners();

    openFTS();

    updateTargets(true);

    // setup=true builds the rules and top-level files without asking the resource for a rescan.
    backupPathsChanged(true);
    this.sourceCodeExclusionService = sourceCodeExclusionService;
    this.networkMountPointExclusionService = networkMountPointExclusionService;
    // Assigned after targets and rules are set up; requireNonNull throws NullPointerException if
    // no watcher was given.
    this.volumeWatcher = Objects.requireNonNull(volumeWatcher);
    // at most one new root list a second, however many manifest entries checkForDeleted visits
    this.roots = Suppliers.memoizeWithExpiration(this::getRoots, 1, TimeUnit.SECONDS);
  }

  /**
   * Builds root paths from the volume watcher's cached volume list; called through the memoized
   * roots supplier.
   */
  private RootPaths getRoots() {
    return new RootPaths(volumeWatcher.getCachedVolumes());
  }

  void delete() {
    tearDown();
    try (AcquiredLock l = globalFtsLocks.lock(getId())) {
      globalFileTodoSet.delete();
    }
    scanStatsV1.deleteFile();
  }

  /**
   * The flag is set before anything else so that concurrent entry points return early. The targets
   * array is emptied without calling deleteBackupFileTodoSet on each target.
   */
  void tearDown() {
    removed = true;
    closeFTS();
    synchronized (targetsMonitor) {
      targets = new BackupClientV1[0];
    }
    removeConfigListeners();
  }

  /**
   * Example: for set id 42 this is the cache path, a slash, SCAN_STATS_NAME and then "42" appended
   * with no separator.
   */
  private String getScanStatsPath() {
    return rsrc.getCachePath() + "/" + IArchiveFileNames.SCAN_STATS_NAME + getId();
  }

  private String getFileTodoSetPath() {
    return rsrc.getCachePath() + "/" + IArchiveFileNames.GLOBAL_FILE_TODOS_NAME + getId();
  }

  PathSelectionRules getRules() {
    return rules;
  }

  /**
   * If the index reports it was cleared, a rescan is requested and open is tried once more. Any
   * Throwable, including one from that retry, is only logged, so callers never see an open
   * failure.
   */
  private void openFTS() {
    try (AcquiredLock l = globalFtsLocks.lock(getId())) {
      try {
        globalFileTodoSet.open();
      } catch (IndexFileClearedException e) {
        DebugException d =
            new DebugException(
                msg("The global file todo set was cleared...rescan!" + e), e);
        log.warn(d.getMessage(), d);
        rsrc.rescanDueToError(this);
        globalFileTodoSet.open();
      }
    } catch (Throwable e) {
      DebugException d =
          new DebugException(
              msg("Problem opening files " + e), e);
      log.warn(d.getMessage(), d);
    }
  }

  private void closeFTS() {
    try (AcquiredLock l = globalFtsLocks.lock(getId())) {
      globalFileTodoSet.close();
    }
  }

  /**
   * Always passes setup=false, so each config-driven change also requests a rescan.
   */
  final void backupPathsChanged() {
    backupPathsChanged(false);
  }

  /**
   * Replaces the exclusion list and rebuilds the rules; with setup=true no rescan is requested.
   */
  public void setPreservationCloudExclusions(
      IPatternList preservationCloudExclusions, boolean setup) {
    log.debug("Setting preservationCloudExclusions to {}", preservationCloudExclusions);
    this.preservationCloudExclusions = preservationCloudExclusions;
    backupPathsChanged(setup);
  }

  /**
   * Does nothing after tearDown. Otherwise it rebuilds the rules from the combined agent path set,
   * the user excludes, the merged system and preservation-cloud excludes, and the host system
   * excludes, then refills topLevelFiles.
   */
  private void backupPathsChanged(boolean setup) {
    if (removed) {
      return;
    }

    // A fresh list each time, so patterns from an earlier preservation-cloud list do not carry
    // over.
    PatternList combinedExcludes = new OsPatternList();
    combinedExcludes.addPatterns(systemExcludes.getValue());
    combinedExcludes.addPatterns(preservationCloudExclusions);
    log.debug("Setting combined system excludes to {}", combinedExcludes);

    rules =
        new PathSelectionRules(
            this.config.backupPaths.getCombinedAgentPathSet(),
            this.config.backupPaths.userExcludes.getValue(),
            combinedExcludes,
            this.hostSystemExcludes.getValue());

    // Cleared and refilled in place, so isTopLevel reads a partly rebuilt set while this loop
    // runs.
    topLevelFiles.clear();
    Collection<Path> parentPaths = rules.getTopLevelSelectedPaths();
    for (Path p : parentPaths) {
      topLevelFiles.add(fileUtilityService.newFile(p.getSafePath()));
    }

    // Outside setup, every rule change requests a rescan so files newly selected or excluded are
    // picked up.
    if (!setup) {
      rsrc.rescanDueToChange(this);
    } else {
      log.debug("In backupPathsChanged(), not performing rescan because we are in setup phase");
    }
  }

  /**
   * The proxy decides which registered view is active, so this may return the V1 or the V3 stats.
   */
  public IScanStats getScanStats() {
    return scanProxy.getActiveScanStats(BackupSetId.of(getId()));
  }

  public ScanStats getScanStatsV1() {
    return scanStatsV1;
  }

  @Override
  public Long getId() {
    return config.getId();
  }

  /**
   * A run window that cannot be parsed counts as open, so a bad schedule setting never blocks
   * scanning or backup.
   */
  public boolean isWithinRunWindow() {
    try {
      return config.backupRunWindow.getValue().within();
    } catch (ParseException e) {
      logMsg.warn("Unable to parse backup set run window!  {}", config.backupRunWindow);
      return true;
    }
  }

  /**
   * Returns null when file watching is switched off, so there is nothing to watch; otherwise the
   * top-level selected paths.
   */
  @Override
  public Collection<Path> getPathsToWatch() {
    return (config.watchFiles.getValue()) ? rules.getTopLevelSelectedPaths() : null;
  }

  /**
   * The source-code and network-mount exclusions are checked before the selection rules, and
   * either one rejects the path no matter what the rules say.
   */
  @Override
  public boolean isSelected(File file) {
    Path path = new Path(file);

    if (sourceCodeExclusionService.isExcluded(path,
        config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))) {
      return false;
    } else if (networkMountPointExclusionService.isExcluded(path)) {
      return false;
    }

    return rules.isSelected(path);
  }

  /**
   * Same checks as the File overload, applied to an existing Path without building a new one.
   */
  @Override
  public boolean isSelected(Path path) {
    if (sourceCodeExclusionService.isExcluded(path,
        config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))) {
      return false;
    } else if (networkMountPointExclusionService.isExcluded(path)) {
      return false;
    }

    return rules.isSelected(path);
  }

  /**
   * Returns false when either exclusion service excludes the path; only paths both services allow
   * are passed to the rules' host-exclusion check.
   */
  public boolean isExcludedForHost(Path path) {
    if (sourceCodeExclusionService.isExcluded(path,
        config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))) {
      return false;
    } else if (networkMountPointExclusionService.isExcluded(path)) {
      return false;
    }

    return rules.isExcludedForHost(path);
  }

  /**
   * Exact File equality against the set rebuilt by backupPathsChanged.
   */
  @Override
  public boolean isTopLevel(File file) {
    return topLevelFiles.contains(file);
  }

  /**
   * Watcher scheduling uses the retention policy's backup frequency as the delay.
   */
  @Override
  public long getScheduledDelay() {
    return config.retentionPolicy.backupFrequency.getValue();
  }

  // can throw ControlException
  void scan(PathSelectionRules legalHoldExclusionsOverride) throws ControlException {
    if (removed) {
      return; // driver removed
    }

    Stopwatch sw = new Stopwatch();
    boolean passedInitialCheck = false;
    boolean stopped = false;
    try {
      // Stats are cleared and saved before the first stop check, so a scan refused by that check
      // still leaves freshly cleared stats, saved again in the finally block.
      resetScanStats();
      scanStatsV1.startScanning();
      this.rsrc.check(this, true);
      // Only once this is set does the finally block send scanStopped and log the summary; a scan
      // that never passed the check sends no stop event.
      passedInitialCheck = true;

      logMsg.info("Running scan.");
      rsrc.sendEvent(new ScanStartedEvent(this.getId()));
      scanStarted();

      // Read once, so the metadata mode and whether the manifest delete pass runs both follow the
      // state at scan start.
      boolean shouldCheckForDeletes = scanStatsV1.shouldCheckForDeletes();
      final Context ctx = new Context(true);
      ctx.checkForMetadata = shouldCheckForDeletes ? MetadataConfig.CHECK_ALL : MetadataConfig.SKIP_ALL;

      final Collection<Path> paths = getPathsToScan();
      clearGlobalFileTodos();
      clearTargetFileTodos();
      this.rsrc.check(this, true);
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
      DebugException d =
          new DebugException(
              msg("BplusTreeCleared while scanning...rescan! " + e), e);
      log.warn(d.getMessage(), d);
      rsrc.rescanDueToError(this);
    } catch (Throwable e) {
      DebugException d =
          new DebugException(
              msg(
                  "Unexpected Exception while scanning.  Setting last completed date! " + e),
              e);
      log.warn(d.getMessage(), d);
    } finally {
      // For a completed scan the delete check is turned off only when no root is missing, so the
      // delete pass repeats while a root is still absent.
      long scanDuration = sw.stop();
      if (!stopped) {
        scanStatsV1.updateLastCompletedScanDate();
        if (missingPaths.isEmpty()) {
          scanStatsV1.setCheckForDeletes(false);
        }
        scanStatsV1.setScanDurationInMs(scanDuration);
      }
      scanStatsV1.stopScanning();
      scanStatsV1.save();
      if (passedInitialCheck) {
        scanStopped(!stopped);
        logMsg.info(
            "Done scanning files. time(ms)={}, stopped={}, numTotalFiles={}, numNewWork={}",
            scanDuration,
            stopped,
            this.scanStatsV1.getTotalFiles(),
            this.scanStatsV1.getNumNewWork());
      }
    }
  }

  /**
   * Clears the persisted V1 stats and saves them at once.
   */
  void resetScanStats() {
    scanStatsV1.clearAndSave();
  }

  /**
   * Clears the last scan record and saves it at once; volumeAdded calls this to make a mounted
   * volume count as needing a fresh scan.
   */
  void clearLastScan() {
    scanStatsV1.clearLastScan();
    scanStatsV1.save();
  }

  /**
   * Saved straight away so the flag survives a restart before the next scan reads it.
   */
  void setCheckForDeletes(boolean checkForDeletes) {
    scanStatsV1.setCheckForDeletes(checkForDeletes);
    scanStatsV1.save();
  }

  /**
   * Each selected root gets a ScanPath entry, created on first sight, and its missing flag is
   * refreshed from the filesystem. Example: a root on an unmounted disk fails the exists check, is
   * flagged missing, and is kept in missingPaths for volumeAdded to match later.
   */
  private Collection<Path> getPathsToScan() {
    missingPaths.clear();

    Collection<Path> paths = rules.getAllSelectedPaths();
    for (Path path : paths) {
      String safePath = path.getSafePath();
      FileStat stat = FileStat.getFileStat(safePath);
      ScanPath scanPath = scanStatsV1.getScanPath(safePath);
      if (scanPath == null) {
        // The directory flag comes from the configured Path and the symlink flag from the live
        // stat.
        scanPath = new ScanPath(safePath, path.isDirectory(), stat.isSymlink());
        scanStatsV1.addScanPath(scanPath);
      }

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
   * Walks each root with the one shared Context; stops between roots if the set was removed.
   */
  private void scanBackupPaths(Context ctx, Collection<Path> paths) throws IOException {
    for (final Path p : paths) {

      // Checked per root, so a teardown during a long scan stops before the next root but not
      // inside the current walk.
      if (removed) {
        return; // driver removed
      }

      String safePath = p.getSafePath();
      scanStatsV1.setCurScanPath(safePath);
      final ScanPath scanPath = scanStatsV1.getScanPath(safePath);
      // Roots without stats are skipped; getPathsToScan adds an entry for every selected path.
      if (scanPath == null) {
        logMsgShort.warn("Missing scan path stats for safePath={}", safePath);
        continue; // skip paths without stats
      }

      if (!scanPath.isMissing()) {
        File file = fileUtilityService.newFile(safePath);

        // Setting this on the shared Context means that once a root under /Volumes/ is reached,
        // later roots in the same scan also follow volumes.
        if (SystemProperties.isOs(Os.Macintosh) && safePath.startsWith("/Volumes/")) {
          ctx.followVolumes = true;
        }

        FileId parentFileId = FileId.getParentFileId(file);
        FileStat fileStat = FileStat.getFileStat(file);
        // Roots are flagged top-level so the target queues can tell them apart from the children
        // found while recursing.
        boolean topLevel = true;
        checkFiles(ctx, fileStat, parentFileId, topLevel);
      }
      // Written even for missing roots, so the last scan date and the saved stats move forward
      // root by root.
      scanStatsV1.setLastScanDate(System.currentTimeMillis());
      scanStatsV1.save();
    }
  }

  /**
   * Each action gets its own non-scan Context that skips directory metadata, so a file that no
   * longer exists is handled as a deleted tree instead of being ignored.
   */
  @Override
  public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
    if (removed) {
      return; // driver removed
    }

    try {
      logMsgShort.debug("START Handling scheduled files - {}", scheduleFileInfo(files));
      // Runs before the loop; the finally block always calls fileCheckDone, which wakes the backup
      // selector even after a failure.
      fileCheckStarted();

      for (final ScheduledFileAction action : files) {
        File file = action.getFile();
        FileId parentFileId = FileId.getParentFileId(file);
        FileStat fileStat = FileStat.getFileStat(file);
        // action 2 on a file that still exists needs no check
        if (action.getAction() != 2 || !fileStat.exists()) {
          Context ctx = new Context(false);
          ctx.checkForMetadata = MetadataConfig.SKIP_DIRECTORIES;
          checkFiles(ctx, fileStat, parentFileId, false);
        }
      }
    } catch (DataFileIOException e) {
      DebugException d =
          new DebugException(
              msg("DataFileIOException handling schedule file actions! " + e), e);
      log.warn(d.getMessage(), d);
    } catch (IndexFileClearedException e) {
      DebugException d =
          new DebugException(
              msg("BplusTreeCleared handling schedule file actions...rescan!" + e), e);
      log.warn(d.getMessage(), d);
      rsrc.rescanDueToError(this);
    } catch (ControlException e) {
      logMsg.debug("Watcher is not running...stopped file system check.");
    } catch (Throwable e) {
      DebugException d =
          new DebugException(
              msg("Unexpected Exception while handling watched files. " + e), e);
      log.warn(d.getMessage(), d);
    } finally {
      fileCheckDone();
      logMsgShort.debug("DONE Handling scheduled files - {}", scheduleFileInfo(files));
    }
  }

  /**
   * Example: two actions with file sizes 10 and 5 and child counts 3 and 0 give size=15 and
   * #children=3.
   */
  private String scheduleFileInfo(Collection<ScheduledFileAction> files) {
    int numFiles = files.size();
    long size = 0;
    int numChildren = 0;
    long sizeOfChildren = 0;
    for (final ScheduledFileAction f : files) {
      size += f.getFileSize();
      numChildren += f.getNumChildren();
      sizeOfChildren += f.getSizeOfChildren();
    }
    return ("#files="
        + numFiles
        + ", "
        + "size="
        + size
        + ", "
        + "#children="
        + numChildren
        + ", "
        + "sizeOfChildren="
        + sizeOfChildren);
  }

  @Override
  public void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
    if (removed) {
      return; // driver removed
    }

    logMsgShort.trace(
        "START Handling queue change notification. scheduledFileStats={}", scheduledFileStats);
    BackupClientV1[] targets = getTargets();
    for (BackupClientV1 target : targets) {
      FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
      ftsStats.setNumScheduledFiles(scheduledFileStats.getNumFiles());
      ftsStats.setNumScheduledBytes(scheduledFileStats.getNumBytes());
      ftsStats.setNextScheduledTime(scheduledFileStats.getNextScheduledTime());
      this.rsrc.sendEvent(new BackupStatsChangedEvent(target));
    }
    logMsgShort.trace("DONE Handling queue change notification.");
  }

  /**
   * Recursive walk. Each visited file passes a stop check and the selection filter. An existing
   * file is added to the set and all targets, and its children are walked when it is a directory.
   * A missing file is queued as a deleted tree only outside a full scan.
   */
  private void checkFiles(Context ctx, FileStat fileStat, FileId parentFileId, boolean topLevel)
      throws ControlException, DataFileIOException, IndexFileClearedException {
    // Runs for every visited file, so a stop request ends even a deep walk by throwing
    // ControlException.
    this.rsrc.check(this, ctx.scan);

    if (!isSelected(fileStat)) {
      return;
    }

    // on Mac, directories under /Volumes/ are only walked when
    // 'ctx.followVolumes' has been enabled.
    if (SystemProperties.isOs(Os.Macintosh)) {
      // Example: on Mac, /Volumes/Backup/x as a directory is skipped unless a scan root began with
      // /Volumes/.
      if (!ctx.followVolumes && fileStat.isDirectory()) {
        if (fileStat.getSafePath().startsWith("/Volumes/")) {
          // we are scanning a Volume...do not scan it unless expressly told to
          return;
        }
      }
    }

    try {
      // The id is derived from the safe path; children use it as their parent id.
      FileId fileId = FileId.getFileId(fileStat.getSafePath());

      if (fileStat.exists()) {
        final BackupFile backupFile = addFileToAll(ctx, fileStat, fileId, parentFileId, topLevel);
        boolean directory = backupFile.isDirectory();
        if (directory) {
          addChildFiles(ctx, fileStat, fileId);
        }

        // Only full scans register paths with the listener, and only when file watching is on;
        // watcher callbacks never register new paths.
        if (ctx.scan
            && config.watchFiles.getValue()
            && rsrc.getBackupPathsListener() != null) {
          if (directory) {
            rsrc.getBackupPathsListener().addBackupDirectory(backupFile.getSourceFile());
          } else {
            rsrc.getBackupPathsListener().addBackupFile(backupFile.getSourceFile());
          }
        }
      } else if (!ctx.scan) {
        addDeletedTreeToAll(fileId);
      }
    } catch (ControlException | IndexFileClearedException e) {
      throw e;
    } catch (DataFileIOException e) {
      throw e;
    } catch (Throwable e) {
      if (e instanceof OutOfMemoryError) {
        this.rsrc.sendEvent(
            new OutOfMemoryEvent(
                this,
                (OutOfMemoryError) e,
                "OutOfMemoryError checking files...closing all target manifests!"));
      } else {
        // this is not a severe error
        String msg =
            msg(
                "Problem adding source file...skipping - fileStat="
                    + fileStat
                    + ", "
                    + e);
        log.warnWithDebugStack(msg, new DebugException(msg, e));
      }
    }
  }

  /**
   * Files the metadata handler does not support are rejected first. Selected directories must also
   * pass the metadata backup exclusion and both exclusion services, while selected plain files
   * skip those checks here.
   */
  boolean isSelected(FileStat fileStat) {
    IMetadataHandler mh = rsrc.getMetadataHandler();
    if (!mh.isSupported(fileStat)) {
      return false;
    }

    Path path = new Path(fileStat.getSafePath(), fileStat.isDirectory());

    boolean selected = rules.isSelected(path);
    if (selected) {
      if (fileStat.isDirectory()) {
        boolean excludedFromBackup =
            mh.isExcludedForBackup(fileStat) || sourceCodeExclusionService.isExcluded(path,
                config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))
                || networkMountPointExclusionService.isExcluded(path);
        if (excludedFromBackup) {
          logMsgShort.debug("Excluding from backup...skipping - {}", fileStat);
          return false;
        }
      }
      return true;
    }

    // if we have a filestat which is symlink we need to make sure we
    // also consider the isSelected status of the path to the symlink
    // also.
    path = new Path(fileStat.getSafePath(), true); // test path as a directory
    if (fileStat.isSymlink() && rules.isSelected(path)) {
      // if we do find a selected symlink, then we make an log
      // entry saying we found the symlink.
      logMsgShort.info("Including selected symlink directory {}", fileStat);
      return true;
    }

    // Counted only for files the rules reject; files rejected for unsupported metadata or a
    // directory exclusion are not counted as ignored.
    scanStatsV1.incrementNumIgnored();

    logMsgShort.trace("Ignoring fileStat={}", fileStat);
    return false;
  }

  /**
   * Recurses into each child through addChildFile. On Mac a native enumerator is used; elsewhere
   * File.listFiles, whose null result is logged only when the path is still an existing directory.
   */
  private void addChildFiles(Context ctx, FileStat fileStat, FileId fileId) throws IOException {
    // on Mac use native enumerator to avoid getting a java exception if a
    // directory cannot be read
    if (SystemProperties.isOs(Os.Macintosh)) {
      MacDirectoryEnumerator enumerator =
          new MacDirectoryEnumerator(fileStat.getFile(), false, ThrottlerManager.NO_THROTTLE);
      long fileCount = 0;
      for (File child = enumerator.getNextFile(); child != null; child = enumerator.getNextFile()) {
        addChildFile(ctx, fileId, child);
        ++fileCount;
      }
      if (fileCount > 0) {
        logMsgShort.trace(
            "..added directory {}, #files={}", fileStat.getSafePath(), fileCount);
      }
    } else {
      File maybeDir = fileStat.getFile();
      File[] children = maybeDir.listFiles();
      // listFiles returns null for plain files too, so without these checks every file visit would
      // be logged.
      if (children == null
          && fileStat.isDirectory()
          && maybeDir.exists()
          && maybeDir.isDirectory()) {
        log.infoWithDebugStack(
            "Unable to list children of an existing directory path={}",
            new DebugRuntimeException(),
            maybeDir.getAbsolutePath());
      }
      if (children != null && children.length > 0) {
        logMsgShort.trace(
            "..adding directory {}, #files={}", fileStat.getSafePath(), children.length);
        for (File child : children) {
          addChildFile(ctx, fileId, child);
        }
      }
    }
  }

  /**
   * Children are never top-level, and the directory's id becomes their parent id.
   */
  private void addChildFile(Context ctx, FileId fileId, File child) throws IOException {
    FileStat childFileStat = FileStat.getFileStat(child);
    boolean topLevel = false;
    checkFiles(ctx, childFileStat, fileId, topLevel);
  }

  // can throw DataFileIOException
  // can throw IndexFileClearedException
  BackupFile addFileToAll(
      Context ctx, FileStat fileStat, FileId fileId, FileId parentFileId, boolean topLevel)
      throws IOException {
    logMsgShort.trace("Adding file to all - fileId={}, {}", fileId, fileStat);

    BackupFile backupFile = new BackupFile(fileId, parentFileId, fileStat);

    try (AcquiredLock l = globalFtsLocks.lock(getId())) {
      boolean newFile = true;
      FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(backupFile, true,
          fileStat.length(), fileStat.lastModified());
      FileTodoIndex existing = globalFileTodoSet.addFileTodoIndex(fileTodoIndex);
      // A different index returned means the file was already counted, so its old length is taken
      // off before the new stat is added; if the same object comes back, the counts are left as
      // they are.
      if (existing != null) {
        if (fileTodoIndex != existing) {
          scanStatsV1.decrementStats(backupFile, existing.getSourceLength());
          scanStatsV1.incrementStats(fileStat, ctx.scan);
        }
      } else {
        scanStatsV1.incrementStats(fileStat, ctx.scan);
      }
    }

    BackupClientV1[] targets = getTargets();
    if (targets.length > 0) {
      // determine if file was queued by any targets
      boolean addedToAtLeastOneTarget = false;
      for (BackupClientV1 target : targets) {
        // Cloud targets skip paths the rules exclude for the host; other targets take every file.
        boolean excludedForHost =
            target.isCloud() && rules.isExcludedForHost(backupFile.getPath());
        if (!excludedForHost) {
          BackupQueue.ProcessTodoResult result =
              target.getBackupQueue()
                  .addFile(getId(), backupFile, fileStat, topLevel, ctx.checkForMetadata);
          addedToAtLeastOneTarget |= result.isQueued();
        }
      }
      // New work is counted once per file, not per target, and only during full scans; directories
      // never count.
      if (ctx.scan
          && addedToAtLeastOneTarget
          && !fileStat.isDirectory()) {
        scanStatsV1.incrementNumNewWork(backupFile.getSourcePath());
      }
    }
    return backupFile;
  }

  /**
   * Checks for stop first; an IOException while clearing is only logged, so the scan goes on with
   * whatever entries remain.
   */
  private void clearGlobalFileTodos() throws ControlException {
    this.rsrc.check(this, true);
    try (AcquiredLock l = globalFtsLocks.lock(getId())) {
      logMsg.debug("Clearing global file todo set.");
      globalFileTodoSet.clear();
    } catch (IOException e) {
      String msg = msg("Problem clearing global file todo set! " + e);
      log.warn(msg, new DebugException(msg, e));
    }
  }

  private void clearTargetFileTodos() throws ControlException {
    this.rsrc.check(this, true);
    for (BackupClientV1 target : getTargets()) {
      target.clearFileTodos(getId());
    }
  }

  // can throw ControlException
  private void checkAllForDeleted(PathSelectionRules exclusionsOverride) throws ControlException {
    // The checking-for-deletes flag is cleared in finally, even when a stop request ends the pass.
    try {
      scanStatsV1.setCheckingForDeletes(true);
      logMsg.debug("Checking all backup targets for deleted files.");
      for (final BackupClientV1 target : getTargets()) {
        checkForDeleted(target, exclusionsOverride);
      }
    } finally {
      scanStatsV1.setCheckingForDeletes(false);
    }
  }

  private void checkForDeleted(BackupClientV1 target, PathSelectionRules exclusionsOverride)
      throws ControlException {
    // A null manifest means this target is skipped for the pass; once opened, the manifest is
    // closed in finally on every exit path.
    AgentManifest manifest = target.getManifestMgr().openManifest();
    if (manifest != null) {
      try {
        logMsg.debug("Start looking for deleted files in FMF. target={}", target);
        Stopwatch st = new Stopwatch();
        // Atomic counters because the lambda below can only capture effectively final locals but
        // must update the totals.
        AtomicInteger numDeleted = new AtomicInteger(0);
        AtomicInteger numRemoved = new AtomicInteger(0);
        BackupCiphers ciphers = this.rsrc.getBackupCiphers();
        FileManifest fm = manifest.getFileManifest();
        fm.iterateFileIds(fileId -> checkFileIdDeleted(target, exclusionsOverride, numDeleted, numRemoved, ciphers, fm, fileId));
        logMsg.debug(
            "Done looking for deleted files in FMF - numDeleted={}, numRemoved={}, time(ms)={}, target={}",
            numDeleted.get(),
            numRemoved.get(),
            st.stop(),
            target);
      } catch (ControlException e) {
        throw e;
      } catch (IOException e) {
        // An IOException ends the pass for this target only; the other targets are still checked.
        logMsg.warn("IOException looking for deleted files in FMF - target={}", target, e);
      } finally {
        target.getManifestMgr().closeManifest(manifest);
      }
    } else {
      logMsg.info("Failed to open Manifest during check for deleted...skipping");
    }
  }

  private void checkFileIdDeleted(BackupClientV1 target, PathSelectionRules exclusionsOverride, AtomicInteger numDeleted, AtomicInteger numRemoved, BackupCiphers ciphers, FileManifest fm, FileId fileId)
      throws IOException{
    // Called for each manifest entry, so a stop request interrupts long manifests between entries.
    this.rsrc.check(this, true);
    SecureFileVersion entry = fm.getSecureBackupFileVersion(fileId);
    // if this file has ever been backed up, check it
    if (entry != null && !entry.getVersion().isDeleted()) {
      try {
        BackupFile backupFile = entry.getBackupFile().toBackupFile(ciphers);
        Path notUsedDirPath = backupFile.getPath();

        // to support cache eviction,
        // check the BPlus Tree to determine whether
        // the given file is still within the path
        // being backed up.
        // We do this in order to ensure we evict the given
        // file from a target manifest even though the local
        // file still exists.
        //
        // If the BackupFileStateIndex does not contain the any
        // index entry with the given file guid,
        // then we shall evict it from the target manifest.
        boolean exists;
        try (AcquiredLock l = globalFtsLocks.lock(getId())) {
          exists = globalFileTodoSet.containsFileTodoIndex(fileId);
        }
        // On a cloud target a file that still exists but is now host-excluded falls through, so it
        // can be queued as removed.
        if (exists && (!target.isCloud() || !isExcludedForHost(notUsedDirPath))) {
          return; // file still exists
        }

        // well, its not in the manifest, but we're still backing up similar files,
        // so mark it for delete if its not in the legal hold filter list
        boolean selected = rules.isWithinPathSet(notUsedDirPath);
        if (selected) {
          // this file is within the path set, but
          // we need to see if it is in a root path that is currently
          // mounted
          boolean hasRoot = roots.get().hasRoot(notUsedDirPath);
          if (hasRoot) {
            // check if it is currently excluded
            if (this.isFileExcluded(target, notUsedDirPath, exclusionsOverride)) {
              target.getBackupQueue().addRemovedFileTodoIndex(getId(), backupFile);
              numRemoved.incrementAndGet();
            } else {
              // queue it for deleted if we still haven't found it
              if (backupFile.isResourceFile()) {
                FileId parentFileId = backupFile.getParentFileId();
                boolean parentExists;
                try (AcquiredLock pl = globalFtsLocks.lock(getId())) {
                  parentExists = this.globalFileTodoSet.containsFileTodoIndex(parentFileId);
                }
                if (parentExists) {
                  return;
                }
              }

              boolean accepted =
                  target
                      .getBackupQueue()
                      .addDeletedFileTodoIndex(getId(), backupFile, entry.getVersion());
              // Only entries the queue accepts are counted as deleted.
              if (accepted) {
                numDeleted.incrementAndGet();
              }
            }
          }
        }

      } catch (CryptoException e) {
        logMsg.warn(
            "CryptoException looking for deleted files in FMF - entry={}, target={}",
            entry,
            target,
            e);
        return;
      }

    }
  }

  /**
   * With an override, only the override's exclusions decide; without one, the rules and both
   * exclusion services each can exclude the path.
   */
  private boolean isFileExcluded(
      BackupClientV1 target, Path notUsedDirPath, PathSelectionRules legalHoldOverride) {
    if (legalHoldOverride == null) {
      return (rules.isExcluded(notUsedDirPath, target.isCloud())|| sourceCodeExclusionService.isExcluded(notUsedDirPath,
          config.getBackupSetId().orElse(BackupSetId.DEFAULT_ID))
          || networkMountPointExclusionService.isExcluded(notUsedDirPath));
    } else {
      return legalHoldOverride.isExcluded(notUsedDirPath, target.isCloud());
    }
  }

  // can throw Exception
  void addDeletedTreeToAll(FileId fileId) throws Exception {
    // Each target queues the deleted tree and returns (file, length) pairs to subtract from the
    // scan counts.
    BackupClientV1[] targets = getTargets();
    boolean haveAlreadyDecremented = false;
    for (BackupClientV1 target : targets) {
      Set<Pair<BackupFile, Long>> decrementTodos =
          target.getBackupQueue().addDeletedTree(getId(), fileId);
      // The first target's pairs decide the subtraction; with no targets the counts stay
      // unchanged.
      if (!haveAlreadyDecremented) {
        // only decrement 1 time
        haveAlreadyDecremented = true;
        decrementV1Stats(decrementTodos);
      }
    }
  }

  /**
   * Each pair subtracts one file with the given length from the V1 counts.
   */
  private void decrementV1Stats(Set<Pair<BackupFile, Long>> decrementTodos) {
    for (Pair<BackupFile, Long> decrementTodo : decrementTodos) {
      scanStatsV1.decrementStats(decrementTodo.getOne(), decrementTodo.getTwo());
    }
  }

  private void scanStarted() throws IOException {
    for (final BackupClientV1 target : getTargets()) {
      target.getBackupQueue().scanStarted(getId());
    }
  }

  /**
   * Every queue gets the final file and byte totals, then the scan-stopped and stats-changed
   * events are sent.
   */
  private void scanStopped(boolean completed) {
    int numFiles = scanStatsV1.getTotalFiles();
    long numBytes = scanStatsV1.getTotalSize();
    for (final BackupClientV1 target : getTargets()) {
      target.getBackupQueue().scanDone(getId(), numFiles, numBytes);
    }
    rsrc.sendEvent(new ScanStoppedEvent(getId(), completed, this.scanStatsV1));
    sendStatsChanged();
  }

  private void sendStatsChanged() {
    this.rsrc.sendEvent(new ScanStatsChangedEvent(getId(), this.scanStatsV1));
  }

  /**
   * A stats event is sent per target so the start of a watcher check shows in each target's stats.
   */
  private void fileCheckStarted() throws IOException {
    for (final BackupClientV1 target : getTargets()) {
      target.getBackupQueue().fileCheckStarted(getId());
      this.rsrc.sendEvent(new BackupStatsChangedEvent(target));
    }
  }

  /**
   * The selector wake-up sits in finally so it happens even if a queue throws.
   */
  private void fileCheckDone() {
    try {
      for (final BackupClientV1 target : getTargets()) {
        target.getBackupQueue().fileCheckDone(getId());
      }
      sendStatsChanged();
    } finally {
      rsrc.wakeupBackupSelector(WakeupCode.FileCheckDone);
    }
  }

  /**
   * Returns true when the new volume's root contains any missing backup path; then the last scan
   * is cleared and the delete check is turned on. Example: missing /Volumes/Ext/docs under new
   * root /Volumes/Ext matches. Entries stay in missingPaths until the next scan refreshes them.
   */
  boolean volumeAdded(Volume volume) {
    if (removed) {
      return false;
    }

    boolean missingAdded = false;
    File root = volume.getRootDir();
    if (!missingPaths.isEmpty()) {
      Path rootPath =
          new Path(
              fileUtilityService.getSafePath(root, SystemProperties.getOs()),
              true); // root is a directory
      // Iterating a synchronized set needs its monitor held by hand to avoid concurrent
      // modification.
      synchronized (missingPaths) {
        for (Path path : missingPaths) {
          if (rootPath.contains(path)) {
            logMsgShort.info("Root added for a missing path={}", path);
            missingAdded = true;
          }
        }
      }
    }

    if (missingAdded) {
      logMsgShort.info("Missing paths have been added, rescanning");
      clearLastScan();
      setCheckForDeletes(true);
    }

    return missingAdded;
  }

  /**
   * Marks every selected path under the removed root as missing; no rescan is requested here.
   */
  void volumeRemoved(Volume volume) {
    if (removed) {
      return;
    }

    File root = volume.getRootDir();
    Path rootPath =
        new Path(
            fileUtilityService.getSafePath(root, SystemProperties.getOs()),
            true); // root is a directory
    Collection<Path> paths = rules.getAllSelectedPaths();
    for (Path path : paths) {
      if (rootPath.contains(path)) {
        logMsgShort.info("Root removed for a backup path={}", path);
        missingPaths.add(path);
      }
    }
  }

  /**
   * Copies the scanning flag and current totals into the target's stats, so a target added
   * mid-scan shows progress at once.
   */
  public void setScanStatsInTarget(BackupClientV1 target) {
    if (removed) {
      return;
    }
    boolean scanning = scanStatsV1.isScanning();
    int numFiles = scanStatsV1.getTotalFiles();
    long numBytes = scanStatsV1.getTotalSize();
    logMsgShort.info(
        "Setting scan stats in target={}, scanning={}, numFiles={}, numBytes={}, stats={}",
        target.getIdPair(),
        scanning,
        numFiles,
        numBytes,
        this.scanStatsV1);
    FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
    ftsStats.setScanning(scanning);
    ftsStats.setNumFilesScanned(numFiles);
    ftsStats.setNumBytesScanned(numBytes);
  }

  /**
   * Update targets with this BackupSetConfig.
   *
   * <p>remove targets this backup set is no longer assigned to. add targets this backup set is
   * new(ly) assigned to.
   */
  void updateTargets(boolean setup) {
    // A destination id with no matching backup client is skipped; removal runs first, so a
    // destination that returns is added again fresh.
    if (removed) {
      return;
    }

    // remove targets this backup set is no longer assigned to
    for (BackupClientV1 target : getTargets()) {
      boolean valid = config.destinations.containsKey(target.getTargetId());
      if (!valid) {
        removeTarget(target);
      }
    }

    // add targets this backup set is new(ly) assigned to
    Set<Long> existingGuids = getTargetGuids();
    Collection<Long> assignedGuids = config.destinations.keySet();
    for (Long guid : assignedGuids) {
      boolean exists = existingGuids.contains(guid);
      if (!exists) {
        BackupClientV1 target = this.rsrc.getBackupClient(guid);
        if (target != null) {
          addTarget(target, setup);
        }
      }
    }
  }

  private void addTarget(BackupClientV1 target, boolean setup) {
    try {
      synchronized (targetsMonitor) {
        boolean added = add(target);
        if (added) {
          if (setup) {
            target.addBackupFileTodoSet(getId(), null);
          } else {
            logMsgShort.debug("Adding a new target to backup set - target={}", target);
            try (AcquiredLock l = globalFtsLocks.lock(getId())) {
              target.addBackupFileTodoSet(getId(), globalFileTodoSet);
            }
          }
        }
      }
      // make sure target is up to date with current scanning stats, in case we're in the middle of a scan
      setScanStatsInTarget(target);
    } catch (IOException e) {
      String msg = msg("Problem copying global file todo set...rescan " + e + ", target=" + target);
      log.warn(msg, new DebugException(msg, e));
      rsrc.rescanDueToError(this);
    }
  }

  /**
   * Duplicates are judged by target id; on a match the array is left unchanged and false is
   * returned.
   */
  boolean add(BackupClientV1 target) {
    assert (target != null);
    synchronized (targetsMonitor) {
      for (BackupClientV1 existing : targets) {
        if (existing.getTargetId() == target.getTargetId()) {
          return false;
        }
      }
      // Copy-on-write: a new array is published, so snapshots already handed out never change.
      ArrayList<BackupClientV1> list = new ArrayList<BackupClientV1>(Arrays.asList(targets));
      list.add(target);
      targets = list.toArray(new BackupClientV1[0]);
      return true;
    }
  }

  private void removeTarget(BackupClientV1 target) {
    boolean removed = false;
    synchronized (targetsMonitor) {
      ArrayList<BackupClientV1> list = new ArrayList<BackupClientV1>(Arrays.asList(targets));
      for (Iterator<BackupClientV1> iterator = list.iterator(); iterator.hasNext(); ) {
        BackupClientV1 existing = iterator.next();
        if (existing.getTargetId() == target.getTargetId()) {
          iterator.remove();
          removed = true;
          break;
        }
      }
      if (removed) {
        targets = list.toArray(new BackupClientV1[0]);
      }
    }
    if (removed) {
      target.deleteBackupFileTodoSet(getId());
    }
  }

  /**
   * Returns the current array itself; callers rely on it never being changed in place.
   */
  private BackupClientV1[] getTargets() {
    synchronized (targetsMonitor) {
      return targets;
    }
  }

  /**
   * Sized to the array and filled with the target ids currently attached.
   */
  private Set<Long> getTargetGuids() {
    synchronized (targetsMonitor) {
      Set<Long> guids = new HashSet<Long>(targets.length);
      for (BackupClientV1 target : targets) {
        guids.add(target.getTargetId());
      }
      return guids;
    }
  }

  /**
   * Order of checks: removed or no targets means no scan; then scanNow, then a missed daily scan,
   * then, inside the run window, a required scan or an elapsed interval. Example: inside the
   * window with no completed scan date, scanRequired is true and the interval is never checked.
   */
  boolean shouldScan(boolean scanNow) {
    boolean shouldScan;
    boolean intervalReached = false;
    boolean scanRequired = false;

    if (removed) {
      return false; // driver removed
    }

    if (targets.length == 0) {
      log.debug("Not running V1 scan on backup set '{}' because it has no V1 targets", config.getName());
      return false;
    }

    // Scan Now
    if (scanNow) {
      logMsg.info("shouldScan: Scan now because 'scanNow' was issued.");
      shouldScan = true;
    } else // Scheduled Daily Scan
    if (missedScheduledDailyScan()) {
      // if we have missed a scheduled daily scan, then force a scan
      // regardless of the run window and schedule.
      logMsg.info(
          "shouldScan: Force scan because the last scheduled verification scan was missed or never completed.");
      // Marked as an interval reached so the forced scan also enables the delete check below.
      shouldScan = true;
      intervalReached = true;
    } else // Enforce Restrictions
    if (isWithinRunWindow()) {
      /*
       * If we are still in the backup window, and we have not met any of the above criteria, then proceed with
       * standard scanning.
       */

      scanRequired = scanRequired();
      shouldScan = scanRequired;
      if (!shouldScan) {
        // Desired Scan Interval
        intervalReached = hasScanIntervalBeenReached();
        shouldScan = intervalReached;
      }

      if (shouldScan) {
        logMsg.info(
            "shouldScan: Scanning within backup window because scanRequired={} or intervalReached={}",
            scanRequired,
            intervalReached);
      }
    } else {
      shouldScan = false;
    }

    // Only interval-driven or missed-daily scans turn on the delete check; scanNow and required
    // scans leave it as it is.
    if (shouldScan && !scanStatsV1.shouldCheckForDeletes() && intervalReached) {
      scanStatsV1.setCheckForDeletes(true);
      scanStatsV1.save();
    }

    return shouldScan;
  }

  /**
   * Uses the proxy's active stats for the last completed date, unlike scanRequired, which reads
   * the V1 stats.
   */
  boolean missedScheduledDailyScan() {
    if (!scanTimeUtil.isScheduledDailyScan(config)) {
      return false;
    }

    return scanTimeUtil.missedScheduledDailyScan(config, getScanStats().getLastCompletedScanDate());
  }

  /**
   * A zero completed date, as after a reset, forces a scan. A scan is also forced when watching is
   * on, the rules are not empty, and the paths listener has no paths loaded.
   */
  private boolean scanRequired() {
    long lastCompletedScanDate = scanStatsV1.getLastCompletedScanDate();
    if (lastCompletedScanDate == 0) {
      logMsg.info("scanRequired: Scan now because there is no last completed scan date.");
      return true;
    }

    if (rsrc.getBackupPathsListener() != null
        && config.watchFiles.getValue()
        && !rules.isEmpty()
        && !rsrc.getBackupPathsListener().hasBackupPaths()) {
      logMsg.info(
          "scanRequired: PATHS LISTENER: Scan now because the paths listener does not have paths loaded.");
      return true;
    }

    return false;
  }

  /**
   * Daily schedules are decided by ScanTimeUtil; otherwise the elapsed time must be strictly
   * greater than the interval. Example: last completed 1,000,000 ms, now 4,700,000 ms, interval
   * 3,600,000 ms gives 3,700,000, which is greater, so it returns true.
   */
  private boolean hasScanIntervalBeenReached() {
    long lastCompletedScanDate = scanStatsV1.getLastCompletedScanDate();
    Date lastCompleted = new Date(lastCompletedScanDate);
    long scanInterval = config.scanInterval.getValue();

    if (scanTimeUtil.isScheduledDailyScan(config)) {
      return scanTimeUtil.isTimeForScheduledDailyScan(lastCompletedScanDate, config);
    }

    // Make sure we have waited at least the scan interval or more since
    // the last completed interval.
    // This is only relevant on minutely or hourly scan intervals. It
    // prevents a user
    // from changing the scanInterval and causing a rescan immediately.
    long now = Time.getNowInMillis();
    if ((now - lastCompletedScanDate) > scanInterval) {
      logMsg.info(
          "hasIntervalBeenReached: MINUTELY/HOURLY: Scan now because scan interval has been reached - scanInterval={}, now={}, lastCompleted={}",
          scanInterval,
          new Date(now),
          lastCompleted);
      return true;
    }

    return false;
  }

  public boolean watchFiles() {
    return config.watchFiles.getValue();
  }

  /**
   * scanInterval and scanTime raise the same event type, so both reach one handler; every
   * registration here has a matching removal below.
   */
  private void addConfigListeners() {
    config.backupPaths.pathSet.addListener(configListener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
    config.backupPaths.agentManagedPathSet.addListener(
        configListener, BackupPathsConfig.Events.AgentManagedPathSetModifiedEvent.class);
    config.backupPaths.userExcludes.addListener(
        configListener, BackupPathsConfig.Events.UserExcludesModifiedEvent.class);
    systemExcludes.addListener(configListener, BackupConfig.Events.SystemExcludesModifiedEvent.class);
    hostSystemExcludes.addListener(configListener, BackupConfig.Events.HostSystemExcludesModifiedEvent.class);
    config.scanInterval.addListener(configListener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
    config.scanTime.addListener(configListener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
    config.backupRunWindow.addListener(configListener, BackupSetConfig.Events.BackupRunWindowModifiedEvent.class);
    config.retentionPolicy.listenForRetentionPolicyChanges(configListener);
    config.retentionPolicy.backupFrequency.addListener(
        configListener, RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent.class);
    config.watchFiles.addListener(configListener, BackupSetConfig.Events.WatchFilesModifiedEvent.class);
    config.destinations.addListener(configListener, BackupSetConfig.Events.DestinationsModifiedEvent.class);
  }

  /**
   * Must mirror addConfigListeners so a torn-down set gets no further config events.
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
   * The wrapping Listener routes each event to the handleEvent overload matching its type.
   */
  public final class ConfigListener {
    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
      log.debug("PathSetModifiedEvent received, backupPaths={}", config.backupPaths.pathSet);
      updateWatchPaths();
    }

    public void handleEvent(BackupPathsConfig.Events.AgentManagedPathSetModifiedEvent event) {
      log.debug(
          "AgentManagedPathSetModifiedEvent received, agentManagedPaths={}",
          config.backupPaths.agentManagedPathSet);
      updateWatchPaths();
    }

    public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
      backupPathsChanged();
    }

    public void handleEvent(BackupConfig.Events.SystemExcludesModifiedEvent event) {
      backupPathsChanged();
    }

    public void handleEvent(BackupConfig.Events.HostSystemExcludesModifiedEvent event) {
      backupPathsChanged();
    }

    /**
     * Only wakes the selector and the scanner; the new window is read on their next check.
     */
    public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent event) {
      rsrc.wakeupBackupSelector(WakeupCode.BackupRunWindowChanged);
      rsrc.wakeupBackupScanner();
    }

    /**
     * Zeroing the completed date makes scanRequired true, so the next in-window shouldScan starts
     * a scan.
     */
    public void handleEvent(BackupSetConfig.Events.ScanTimeModifiedEvent event) {
      long lastCompletedScanDate = scanStatsV1.getLastCompletedScanDate();
      if (lastCompletedScanDate > 0) {
        logMsg.info("ScanModifiedEvent: Resetting last completed scan date.");
        scanStatsV1.resetLastCompletedScanDate();
        scanStatsV1.save();
      }

      rsrc.wakeupBackupScanner();
    }

    /**
     * Both timestamps are set by hand before the change event is sent.
     */
    public void handleEvent(RetentionPolicyConfig.Events.RetentionPolicyModifiedEvent event) {
      // manually update the last modified timestamps here
      config.backupPaths.setLastModifiedToNow();
      config.retentionPolicy.lastModified.setValue(System.currentTimeMillis());

      rsrc.sendEvent(new BackupSetRetentionPolicyChangedEvent(getId()));
    }

    /**
     * Reschedules the watcher delay, then asks each target to recompute its next backup time for
     * this set.
     */
    public void handleEvent(RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent event) {
      rsrc.updateBackupFrequency(BackupSet.this, getScheduledDelay());
      BackupClientV1[] targets = getTargets();
      for (BackupClientV1 target : targets) {
        target.setNextBackupTimestamp(getId(), "Backup frequency changed");
      }
    }

    public void handleEvent(BackupSetConfig.Events.WatchFilesModifiedEvent event) {
      rsrc.updateWatchPaths(true);
    }

    /**
     * Targets are not updated here; the resource's updateBackupSets is asked to do it.
     */
    public void handleEvent(BackupSetConfig.Events.DestinationsModifiedEvent event) {
      // update the lastModified time
      config.backupPaths.setLastModifiedToNow();
      rsrc.updateBackupSets();
      rsrc.sendEvent(new BackupSetDestinationsChangedEvent(getId()));
    }

    /**
     * Rules are rebuilt with a rescan request before the watcher is told to reload its paths.
     */
    private void updateWatchPaths() {
      // update the lastModified time
      config.backupPaths.setLastModifiedToNow();
      backupPathsChanged();
      rsrc.updateWatchPaths(true);
      rsrc.sendEvent(new BackupSetPathsChangedEvent(getId()));
    }
  }

  /**
   * scan marks a full scan, not a watcher check; followVolumes allows walking /Volumes/
   * directories on Mac; checkForMetadata is passed on to each target queue.
   */
  static class Context {
    private final boolean scan;
    private boolean followVolumes;
    private MetadataConfig checkForMetadata = MetadataConfig.SKIP_ALL;

    Context(boolean scan) {
      this.scan = scan;
    }
  }

  /**
   * Holds no state; its instance is used only as the lock around the targets array.
   */
  private static class BackupClientsMonitor {
  }

  private String getLogPrefix() {
    return "BSM:: SET-" + config.getId() + ": ";
  }

  private String getLogSuffix() {
    return "; " + this;
  }

  /**
   * Builds the same prefix and toString suffix as logMsg, for messages passed to the static logger
   * and exceptions.
   */
  private String msg(String msg) {
    return "BSM:: SET-" + config.getId() + ": " + msg + "; " + this;
  }

  @Override
  public int compareTo(BackupSet other) {
    int compare = this.comparator.compare(this.config, other.config);
    if (compare == 0) {
      compare = getId().compareTo(other.getId());
    }
    return compare;
  }

  /**
   * Used as the suffix of every logMsg and msg line, so it reads the lock date from stats and the
   * target count on each call.
   */
  @Override
  public String toString() {
    return getClass().getSimpleName()
        + "@"
        + hashCode()
        + "[ backupSetId="
        + getId()
        + ", removed?="
        + removed
        + ", fileTodoSet="
        + globalFileTodoSet
        + ", scanStatsV1="
        + scanStatsV1
        + ", lastCompletedScanDate="
        + scanStatsV1.getLastCompletedScanDate()
        + ", backupSchedule="
        + config.backupRunWindow
        + ", scanTime="
        + config.scanTime
        + ", scanInterval="
        + config.scanInterval
        + ", rules="
        + rules
        + ", scanProxy="
        + scanProxy
        + ", #targets="
        + targets.length
        + " ]";
  }
}
