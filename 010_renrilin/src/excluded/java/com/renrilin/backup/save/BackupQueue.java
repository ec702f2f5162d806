package com.renrilin.backup.save;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.manifest.ErrorRescanEvent;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.BackupEnv;
import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.input.IShadowFileProvider;
import com.renrilin.backup.input.InputFileFactory;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.source.BlockLookupCache;
import com.renrilin.backup.manifest.source.SourceArchiveProperties;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.backup.save.task.DeleteTask;
import com.renrilin.backup.save.task.FileVersionTask;
import com.renrilin.backup.save.task.RemoveTask;
import com.renrilin.backup.save.task.SaveTask;
import com.renrilin.backup.save.task.Task;
import com.renrilin.backup.util.BackupMetadataUtility;
import com.renrilin.backup.util.IBackupMetadataUtility;
import com.renrilin.backup.util.MetadataConfig;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.ContentConcurrentModificationIOException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.RootPathsUtility;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Os;
import com.renrilin.utils.Pair;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueTimestamp;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;

public class BackupQueue
{
  // logger
  private final Logger log = LoggerFactory.getLogger(BackupQueue.class, () -> "BQ:: ", this::getLogSuffix);

  // worker stop constants
  private static final int WORKER_SHUTDOWN_WARN_COUNT = 6;
  private static final int WORKER_SHUTDOWN_WAIT_SECONDS = 5;

  // IOException message prefixes for which the next read strategy may use memory mapping
  private static final String[] MMAP_EXCEPTION_PREFIX_WHITELIST = {"The process cannot access the file because another process has locked"};

  @VisibleForTesting
  static final int MTIME_ONLY_CHANGE_MAX_TRACKED_FILES = 10000;

  // backup properties
  private final BackupClientV1 target;
  private final BackupManager bm;
  private final IBackupMetadataUtility metadataUtility;
  private final BackupStatsManager statsMgr;
  private final HashMap<Long, BackupFileTodoSet> backupFileTodoSets = new HashMap<>();
  private final BackupFileTodoSet.Handler todoSetHandler;
  private final LinkedList<Task> tasks = new LinkedList<>();
  private final RetrySet retrySet = new RetrySet();
  private boolean running;
  private BackupStopCode stopReasonCode = BackupStopCode.NONE;
  private boolean scanning;
  private final TodoWorker todoWorker;
  private final TaskWorker taskWorker;
  private BackupEnv env;
  private volatile BackupHandler todoBackupHandler;
  private double lastCompletionRatio;
  private long lastSendProgressTimestamp;
  private long lastSendToAuthorityTimestamp;
  private final ParentCache parentCache = new ParentCache();
  private final Cache<String, Boolean> mtimeOnlyChangeSeen = CacheBuilder.newBuilder().maximumSize(MTIME_ONLY_CHANGE_MAX_TRACKED_FILES).build();
  private final AtomicInteger numMtimeOnlyChanges = new AtomicInteger();

  private final Manifests manifests = new Manifests();
  private final IThrottlerInstance throttlerInstance;
  private final Supplier<RootPaths> roots;

  private final UniqueTimestamp ut = new UniqueTimestamp(); // unique timestamps for new versions

  private final IShadowFileProvider vss;

  private final ThreadUtils threadUtils;
  private final FileUtilityService fileUtilityService;
  private final AtomicBoolean sendUnencryptedPath = new AtomicBoolean(false);
  private final RootPathsUtility rootPathsUtility;
  private final Set<Path> fixedWindowsRoots;

  public BackupQueue(final BackupClientV1 target, final IShadowFileProvider vss) {
    this(target, new BackupMetadataUtility(MetadataServices.getInstance()), vss);
  }

  public BackupQueue(final BackupClientV1 target, final IBackupMetadataUtility metadataHandler, final IShadowFileProvider vss) {
    this(target, metadataHandler, vss, new BackupStatsManager(target.getStats()), null);
  }

  public BackupQueue(final BackupClientV1 target, final IBackupMetadataUtility metadataHandler, final IShadowFileProvider vss, final BackupStatsManager backupStatsManager,
                        final BackupEnv env) {
    this(target, metadataHandler, vss, backupStatsManager, env, new ThreadUtils(), new FileUtilityService(), null);
  }

  public BackupQueue(final BackupClientV1 target, final IBackupMetadataUtility metadataHandler, final IShadowFileProvider vss, final BackupStatsManager backupStatsManager,
                        final BackupEnv env, final ThreadUtils threadUtils, final FileUtilityService fileUtilityService, final RootPathsUtility rootPathsUtility) {
    this.target = target;
    bm = target.getBackupManager();
    statsMgr = backupStatsManager;
    // Roots are rebuilt at most once per second.
    roots = Suppliers.memoizeWithExpiration(this::getRoots, 1, TimeUnit.SECONDS);
    todoWorker = new TodoWorker();
    taskWorker = new TaskWorker();
    throttlerInstance = target.getThrottlerInstance();
    metadataUtility = Objects.requireNonNull(metadataHandler);
    this.vss = vss;
    this.env = env;
    this.threadUtils = threadUtils;
    this.fileUtilityService = fileUtilityService;
    // Needs fileUtilityService assigned first.
    this.rootPathsUtility = Objects.requireNonNullElseGet(rootPathsUtility, () -> new RootPathsUtility(this.fileUtilityService));

    todoSetHandler = backupSetId -> target.sendEvent(new ErrorRescanEvent(target, backupSetId));

    /*
     * Get all windows fixed roots
     **/
    if (SystemProperties.isOs(Os.Windows)) {
      // Runs in the constructor, so bm and rootPathsUtility must be assigned before this; the
      // fixed drive set is never refreshed afterwards.
      final Set<PathV3> roots = this.roots.get().getPaths();

      fixedWindowsRoots = roots.stream()
          .filter(this::isFixedWindowsRoot)
          .collect(Collectors.toUnmodifiableSet());
    } else {
      fixedWindowsRoots = Set.of();
    }
  }

  private boolean isFixedWindowsRoot(final Path path) {
    // A root counts as fixed when its upper-cased path reports drive type 3.
    return rootPathsUtility.getDriveType(path.getSafePath().toUpperCase()) == 3;
  }

  private RootPaths getRoots() {
    return new RootPaths(bm.getVolumeWatcher().getCachedVolumes());
  }

  public void addBackupFileTodoSet(final Long backupSetId, final FileTodoSet anotherFileTodoSet) throws IOException {
    final BackupFileTodoSet set = addBackupFileTodoSet(backupSetId);

    if (anotherFileTodoSet != null) {
      log.info("addBackupFileTodoSet backupSetId={}, toCopy={}", backupSetId, anotherFileTodoSet);
      // Runs after the new set is registered, since clearFileTodos looks the set up by id.
      clearFileTodos(backupSetId);
      set.copy(anotherFileTodoSet);
    }
  }

  private BackupFileTodoSet addBackupFileTodoSet(final Long backupSetId) {
    final String cachePath = target.getBackupManager().getConfig().cachePath.getValue();
    final BackupFileTodoSet set = new BackupFileTodoSet(backupSetId, target.getTargetId(), cachePath, statsMgr, todoSetHandler);

    synchronized (backupFileTodoSets) {
      // Each id is registered once; the assert checks this only with assertions enabled.
      assert !backupFileTodoSets.containsKey(backupSetId);
      backupFileTodoSets.put(backupSetId, set);
    }
    return set;
  }

  public void deleteBackupFileTodoSet(final Long backupSetId) {
    BackupFileTodoSet removed = null;

    synchronized (backupFileTodoSets) {
      removed = backupFileTodoSets.remove(backupSetId);
    }

    if (removed != null) {
      // delete runs outside the lock.
      removed.delete();
    }
  }

  private BackupFileTodoSet getBackupFileTodoSet(final Long backupSetId) {
    BackupFileTodoSet set;

    synchronized (backupFileTodoSets) {
      set = backupFileTodoSets.get(backupSetId);

      if (set == null) {
        // Callers must register the set first; an unknown id is a runtime error.
        throw new RuntimeException(formatException("BackupSet MISSING for backupSetId=" + backupSetId));
      }
    }
    return set;
  }

  private Collection<BackupFileTodoSet> getBackupFileTodoSets() {
    ArrayList<BackupFileTodoSet> list = null;

    synchronized (backupFileTodoSets) {
      list = new ArrayList<>(backupFileTodoSets.values());
    }
    return list;
  }

  public IThrottlerInstance getThrottlerInstance() {
    return throttlerInstance;
  }

  public void close() {
    stopBackup(BackupStopCode.CLOSED);

    for (final BackupFileTodoSet bfts : getBackupFileTodoSets()) {
      bfts.close();
    }
  }

  public Collection<File> getRetryFiles() {
    return retrySet.getFiles();
  }

  public void clearRetries(final Long backupSetId) {
    // The retry set is shared by all backup sets and cleared whole; only this set's retry stat is
    // reset.
    retrySet.clear();
    statsMgr.clearRetries(backupSetId);
  }

  public void startBackup(final Long backupSetId) throws IOException {
    assert backupSetId != null;

    synchronized (target) {
      log.info("startBackup. backupSetId={}", backupSetId);

      if (!running) {
        final BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
        int count = 0;

        // The target monitor is held throughout. waitToStopWhileStarting waits on it, which
        // releases it so finishing workers can take it and call notifyAll. The loop has no time
        // limit and ends only once both workers report stopped.
        while (!running) {
          if (todoWorker.isStopped() && taskWorker.isStopped()) {
            running = true;
            stopReasonCode = BackupStopCode.NONE;
            todoSet.open();
            todoWorker.start(todoSet);
            taskWorker.start(todoSet);

            log.debug("BackupQueue started for backupSetId={}...", backupSetId);
          } else {
            ++count;
            waitToStopWhileStarting(count);
          }
        }
      } else {
        log.debug("BackupQueue backup is already running. backupSetId={}", backupSetId);
      }
    }
  }

  // Stops the workers and waits; a stuck worker is warned about (with a thread dump) at most once per repeat interval
  private void waitToStopWhileStarting(int count) {
    log.debug("BackupQueue worker not stopped...waiting, count={}", count);

    taskWorker.stop();
    todoWorker.stop();

    // Warns on every sixth wait; at five seconds per wait that is about every 30 seconds, further
    // limited per worker instance by WARN_REPEAT_INTERVAL_MS (300000 ms, five minutes).
    if ((count % WORKER_SHUTDOWN_WARN_COUNT) == 0) {
      final long now = Time.getNowInMillis();
      boolean dumped = false;

      // TaskWorker stuck?
      if (!taskWorker.isStopped()) {
        final Object id = taskWorker;
        // lastWarnedTimestamp is shared by both workers, so a warning for either one restarts the
        // five minute window for both.
        if (lastWarnedTaskWorkerId == id && (now - lastWarnedTimestamp) <= WARN_REPEAT_INTERVAL_MS) {
          log.debug("BackupQueue still waiting for TaskWorker to stop; suppressing duplicate WARN/thread dump.");
        } else {
          final DebugException d = new DebugException(formatException("BackupQueue FAILED to start. TaskWorker didn't stop. Will keep waiting."));
          log.warn(d.getMessage(), d);
          LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
          lastWarnedTaskWorkerId = id;
          lastWarnedTimestamp = now;
          dumped = true;
        }
      }

      // TodoWorker stuck?
      if (!todoWorker.isStopped()) {
        final Object id = todoWorker;
        if (lastWarnedTodoWorkerId == id && (now - lastWarnedTimestamp) <= WARN_REPEAT_INTERVAL_MS) {
          log.debug("BackupQueue still waiting for TodoWorker to stop; suppressing duplicate WARN/thread dump.");
        } else {
          final DebugException d = new DebugException(formatException("BackupQueue FAILED to start. TodoWorker didn't stop. Will keep waiting."));
          log.warn(d.getMessage(), d);
          // At most one thread dump per round, even when both workers are stuck.
          if (!dumped) {
            LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
          }
          lastWarnedTodoWorkerId = id;
          lastWarnedTimestamp = now;
        }
      }
    }

    try {
      // Seconds to milliseconds: 5 * 1000 = 5000. A notifyAll from a finishing worker ends the
      // wait early.
      target.wait(WORKER_SHUTDOWN_WAIT_SECONDS * 1000);
    } catch (final InterruptedException e) {
      // Clears the interrupt flag so the next wait in the start loop does not throw at once.
      Thread.interrupted();
    }
  }

  public void stopBackup(final BackupStopCode stopReasonCode) {
    synchronized (target) {
      if (running) {
        log.info("Stopping save queue backup...stopReasonCode={}", stopReasonCode);

        // Cleared first so SaveControl.check throws QueueNotRunning and a save in progress stops
        // at its next block.
        running = false;
        this.stopReasonCode = stopReasonCode;
        taskWorker.stop();
        todoWorker.stop();
        // Handlers are closed and tasks discarded before the wait; env is closed last, after the
        // bounded wait for the workers.
        closeHandlers();
        waitForStop();
        closeEnv();

        log.debug("...BackupQueue stopped.");

      } else {
        log.debug("BackupQueue already stopped.");
      }
    }
  }


  public void setSendUnencryptedPath(final boolean sendUnencryptedPath) {
    this.sendUnencryptedPath.set(sendUnencryptedPath);
  }

  private void waitForStop() {
    final long start = System.currentTimeMillis();
    long waited = 0;

    // Polls every 25 ms and gives up after one second even if a worker is still running; nothing
    // tells the caller which case ended the loop.
    while (!taskWorker.isStopped() || !todoWorker.isStopped()) {
      waited = Time.getNowInMillis() - start;

      if (waited < 1000) {
        threadUtils.sleep(25);
      } else {
        break;
      }
    }
    log.trace("...waited={}", waited);
  }

  public boolean isRunning() {
    boolean running = false;

    synchronized (target) {
      running = this.running;
    }
    return running;
  }

  public void clearFileTodos(final Long backupSetId) {
    try {
      parentCache.clear();
      clearRetries(backupSetId);
      getBackupFileTodoSet(backupSetId).clear();
      clearTasks();
    } catch (final IOException e) {
      final DebugException d = new DebugException(formatException("Problem in clearFileTodos() backupSetId=" + backupSetId + ", " + e), e);
      log.warn(d.getMessage(), d);
    }
  }

  private void clearTasks() {
    synchronized (tasks) {
      if (!tasks.isEmpty()) {
        log.debug("Clearing tasks - #tasks={}", tasks.size());

        // cleanup data tasks
        for (final Task task : tasks) {
          // Save tasks hold a handler that is closed before the task is discarded.
          if (task instanceof SaveTask) {
            ((SaveTask) task).closeHandler();
          }
        }
        tasks.clear();
      }
    }
  }

  public void scanStarted(final Long backupSetId) throws IOException {
    log.info("scanStarted. backupSetId={}", backupSetId);

    final BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
    todoSet.open();
    todoSet.startLoading();
    // Resets parent and mtime-only tracking so each scan counts afresh.
    parentCache.clear();
    scanning = true;
    numMtimeOnlyChanges.set(0);
    mtimeOnlyChangeSeen.invalidateAll();
    statsMgr.updateScan(backupSetId, true, 0, 0);
  }

  public void scanDone(final Long backupSetId, final int numFiles, final long numBytes, final boolean scanCompleted) {
    doneLoading(backupSetId);

    scanning = false;

    statsMgr.updateScan(backupSetId, false, numFiles, numBytes);
    final int mtimeOnlyChanges = numMtimeOnlyChanges.get();

    if (mtimeOnlyChanges > 0) {
      log.info("Files changed only by modification time - seen={}, distinct={}", mtimeOnlyChanges, getNumDistinctMtimeOnlyChanges());
    }

    boolean backupComplete = false;
    final int numFilesBackedUp = statsMgr.getStats().getNumFilesBackedUp();
    final int numRemainingFilesToBackup = statsMgr.getStats().getFileTodoStats(backupSetId).getNumRemainingFilesToBackup();

    // the scan completed and no files remain to back up, so the backup is complete
    if (scanCompleted && numFilesBackedUp > 0 && numRemainingFilesToBackup == 0) {
      // A run that backed up no files is never reported complete, even when nothing remains.
      backupComplete = true;
    }

    String debugDetails = "";
    if (log.isDebugEnabled()) {
      debugDetails = ", stats=" + statsMgr;
    }
    log.info("scanDone. backupComplete={}, backupSetId={}, numFiles={}, numBytes={}{}", backupComplete, backupSetId, numFiles, numBytes, debugDetails);

    // The backup set id is passed only for a complete run.
    target.updateAndSendBackupUsageStats(true, backupComplete, backupComplete ? backupSetId : null);
    // Closes only the manifest opened by the calling thread.
    manifests.close();
  }

  public void fileCheckStarted(final Long backupSetId) throws IOException {
    final BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
    todoSet.open();
    todoSet.startLoading();
  }

  public void fileCheckDone(final Long backupSetId) {
    // While a scan runs, scanDone marks loading done instead.
    if (!scanning) {
      doneLoading(backupSetId);
    }
    manifests.close();
  }

  private void doneLoading(final Long backupSetId) {
    getBackupFileTodoSet(backupSetId).doneLoading();
    todoWorker.wakeup();
  }

  private boolean isBackupDone(final BackupFileTodoSet todoSet) {
    if (!todoSet.isDoneLoading()) {
      return false;
    }
    synchronized (tasks) {
      return tasks.isEmpty();
    }
  }

  public Set<Pair<BackupFile, Long>> addDeletedTree(final Long backupSetId, final FileId parentFileId) throws IOException, CryptoException {
    final Set<Pair<BackupFile, Long>> decrementTodos = new HashSet<>();
    final AgentManifest manifest = manifests.get();
    final SecureFileVersion entry = manifest.getFileManifest().getSecureBackupFileVersion(parentFileId);

    if (entry != null) {
      return addDeleteFiles(getBackupFileTodoSet(backupSetId), manifest, entry, decrementTodos);
    }
    return decrementTodos;
  }

  Set<Pair<BackupFile, Long>> addDeleteFiles(final BackupFileTodoSet todoSet, final AgentManifest manifest, final SecureFileVersion entry,
                                             final Set<Pair<BackupFile, Long>> decrementTodos) throws IOException, CryptoException {
    final BackupFile backupFile = entry.getBackupFile().toBackupFile(bm.getBackupCiphers());

    // Stops descending when the entry has no last version, is already deleted, or addFileTodoIndex
    // returned false; children of such an entry are not visited.
    if (!addDeletedFileTodoIndex(todoSet, backupFile, entry.getVersion())) {
      return decrementTodos;
    }
    decrementTodos.add(Pair.of(backupFile, entry.getSourceLength()));

    // Walks the whole subtree recorded in the manifest, depth first.
    final Collection<SecureFileVersion> children = manifest.getFileManifest().getChildren(backupFile.getFileId());

    if (children != null && !children.isEmpty()) {
      for (final SecureFileVersion child : children) {
        addDeleteFiles(todoSet, manifest, child, decrementTodos);
      }
    }
    return decrementTodos;
  }

  public boolean addDeletedFileTodoIndex(final Long backupSetId, final BackupFile backupFile, final Version lastVersion) throws IOException {
    return addDeletedFileTodoIndex(getBackupFileTodoSet(backupSetId), backupFile, lastVersion);
  }

  private boolean addDeletedFileTodoIndex(final BackupFileTodoSet todoSet, final BackupFile backupFile, final Version lastVersion) throws IOException {
    if (lastVersion == null || lastVersion.isDeleted()) {
      return false; // no more versions, make sure it's deleted only once/version
    }

    // create delete entry, adding to todo set
    final FileTodoIndex deletedIndex = FileTodoIndex.newDeletedIndex(backupFile, lastVersion.getSourceLastModified());
    return todoSet.addFileTodoIndex(deletedIndex);
  }

  public void addRemovedFileTodoIndex(final Long backupSetId, final BackupFile backupFile) throws IOException {
    // create removed entry, adding to todo set
    final FileTodoIndex index = FileTodoIndex.newRemovedIndex(backupFile);
    getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
  }

  public void addRefreshFileTodoIndex(final Long backupSetId, final BackupFile backupFile, final long length) throws IOException {
    // create refresh entry, adding to todo set
    final FileTodoIndex index = FileTodoIndex.newRefreshIndex(backupFile, length);
    getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
  }

  public ProcessTodoResult addFile(final Long backupSetId, final BackupFile backupFile, final FileStat fileStat, final boolean topLevel, final MetadataConfig metadataConfig) throws IOException {
    final BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
    return addFile(todoSet, backupFile, fileStat, topLevel, metadataConfig);
  }

  private ProcessTodoResult addFile(final BackupFileTodoSet todoSet, final BackupFile backupFile, final FileStat fileStat, final boolean topLevel, final MetadataConfig metadataConfig)
      throws IOException {

    try {
      final AgentManifest manifest = manifests.get();
      final FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, metadataConfig);

      if (fileTodo == null) {
        if (topLevel) {
          log.debug("Checking top level file {}", backupFile);
          addParentFileTodoIfNecessary(todoSet, backupFile, false);
        }
        return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_VERSION_IS_CURRENT);
      }
      todoSet.addFileTodoIndex(fileTodo.getFileTodoIndex());
      return ProcessTodoResult.of(ProcessTodoResultAction.QUEUED);

    } catch (final DataFileClosedException e) {
      todoSet.close();
      throw e;
    }
  }

  private ProcessTodoResult addFileDirectly(final BackupFileTodoSet todoSet, final BackupFile backupFile, final FileStat fileStat) throws IOException {
    final AgentManifest manifest = manifests.get();
    final FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, MetadataConfig.SKIP_ALL);

    if (fileTodo == null) {
      return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_VERSION_IS_CURRENT);
    }
    return processTodo(todoSet, fileTodo);
  }

  private FileTodo getFileTodo(final AgentManifest manifest, final BackupFile backupFile, final FileStat fileStat, final
  MetadataConfig metadataConfig) throws IOException {

    final FileId fileId = backupFile.getFileId();
    final Version lastVersion = manifest.getLastVersion(fileId);
    // newFile stays true only when the manifest holds no version for this id.
    boolean newFile = true;

    if (lastVersion != null) {
      newFile = false;

      // Only an unchanged file reaches the metadata check; a null return means the last version is
      // current.
      if (shouldSkipFile(fileStat, lastVersion)) {
        // see if we need to check for a metadata change
        final boolean shouldCheckMetadata = metadataUtility.shouldCheckMetadata(metadataConfig, backupFile.isDirectory());
        final boolean metadataChanged = shouldCheckMetadata && hasMetadataChanged(manifest, backupFile, fileStat);
        if (!metadataChanged) {
          // we have a good file version
          return null;
        }
      }
    }

    // create new entry, adding to list
    final FileTodoIndex index = FileTodoIndex.newIndex(backupFile, newFile, fileStat.length(), fileStat.lastModified());
    final FileTodo todo = new FileTodo(index);
    todo.setLastVersion(lastVersion);
    todo.setFileStat(fileStat);
    return todo;
  }

  private boolean hasMetadataChanged(final AgentManifest manifest, final BackupFile backupFile, final FileStat fileStat) throws IOException {
    final FileHistory fileHistory = manifest.getFileManifest().getFileHistory(backupFile.getFileId());
    final VersionData lastVersionData = fileHistory.getLastVersionData();
    final long metadataBlockNum = lastVersionData.getMetadataBlockNumber();

    // DataFileIOException is caught ahead of Exception and rethrown so manifest faults reach
    // handleException; any other failure counts as no metadata change.
    try {
      return metadataUtility.hasMetadataChanged(bm.getBackupCiphers(), target.getBackupId(), metadataBlockNum, fileStat.getFile(), () -> {
        try {
          return manifest.getSourceBlockManifest().getSourceBlock(metadataBlockNum);
        } catch (final DataFileIOException e) {
          // catch internal problems getting the source block and rethrow
          log.warnWithDebugStack("Internal problem getting metadata for {}, {}", e, fileStat, e.getMessage());
          throw e;
        } catch (final IOException e) {
          log.warnWithDebugStack("Problem getting metadata for {}, {}", e, fileStat, e.getMessage());
          // An ordinary read failure of the block yields null to hasMetadataChanged.
          return null;
        }
      });
    } catch (final DataFileIOException e) {
      // catch internal problems finding a metadata change and rethrow
      log.warnWithDebugStack("Internal problem getting metadata for {}, {}", e, fileStat, e.getMessage());
      throw e;
    } catch (final Exception e) {
      // catch internal problems finding a metadata change and apply no changes
      log.warnWithDebugStack("Problem getting metadata for {}, {}", e, fileStat, e.getMessage());
      return false;
    }
  }

  private boolean shouldSkipFile(final FileStat fileStat, final Version version) {
    // A deleted last version is never current, so the file is backed up again.
    if (!version.isDeleted()) {
      if (fileStat.getFileType() != version.getFileType()) {
        return false; // file has different type, must be considered new
      }
      if (fileStat.isDirectory()) {
        return true; // if type is directory and we know nothing else can't be changed save resources by ignoring
      }

      final boolean lastModifiedIsSame = fileStat.lastModified() == version.getSourceLastModified();
      final boolean lengthIsSame = fileStat.length() == version.getSourceLength();

      // A file whose length matches but mtime differs is still backed up; it is only counted and
      // logged.
      if (!lastModifiedIsSame && lengthIsSame) {
        recordMtimeOnlyChange(fileStat, version);
      }
      return lastModifiedIsSame && lengthIsSame;
    }
    return false;
  }

  void recordMtimeOnlyChange(final FileStat fileStat, final Version version) {
    // Counts every occurrence, including repeats of the same path in one scan.
    numMtimeOnlyChanges.incrementAndGet();

    final String safePath = fileStat.getSafePath();
    // The cache holds at most MTIME_ONLY_CHANGE_MAX_TRACKED_FILES (10000) paths, so an evicted
    // path can be logged again and the distinct count never exceeds 10000.
    if (mtimeOnlyChangeSeen.getIfPresent(safePath) != null) {
      // duplicate file, don't log again.
      return;
    }

    mtimeOnlyChangeSeen.put(safePath, Boolean.TRUE);

    log.debug("Length is same, but last modified is different for file {}. fileStat.lastModified={},version.getSourceLastModified={}", fileStat, fileStat.lastModified(),
              version.getSourceLastModified());
  }

  @VisibleForTesting
  int getNumMtimeOnlyChanges() {
    return numMtimeOnlyChanges.get();
  }

  long getNumDistinctMtimeOnlyChanges() {
    // cleanUp applies pending evictions first so size reflects current entries.
    mtimeOnlyChangeSeen.cleanUp();
    return mtimeOnlyChangeSeen.size();
  }

  private boolean checkIfMissingRoot(final BackupFile backupFile) {
    // roots is memoized for one second, so a volume change can take up to a second to show here.
    final Set<PathV3> parents = roots.get().getPaths();
    final Optional<Path> root = rootPathsUtility.getRoot(parents, backupFile.getPath());

    if (root.isEmpty()) {
      return true; // No root found, short-circuit.
    }

    /*
     * Root is '/' or a fixed Windows drive, ignore it and don't skip
     **/
    if (root.get().getSafePath().equals("/") || fixedWindowsRoots.contains(root.get())) {
      // The filesystem root and fixed Windows drives count as always present and are never checked
      // on disk.
      return false;
    }

    final boolean existsOnDisk = root
        .map(path -> fileUtilityService.newFile(path.getSafePath()))
        .filter(fileUtilityService::fileExists)
        .isPresent();

    if (!existsOnDisk) {
      bm.getVolumeWatcher().wakeup();
      return true;
    }

    return false;
  }

  ProcessTodoResult processTodo(final BackupFileTodoSet todoSet, final FileTodo fileTodo) throws IOException {
    throttlerInstance.throttle();
    fileTodo.setBackupSetId(todoSet.getBackupSetId());

    final FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
    final BackupFile backupFile = fileTodoIndex.getBackupFile();
    boolean removeInProgressTodo = false;

    Long backupSetId = fileTodo.getBackupSetId();

    boolean retry;
    // Created outside the loop so a retry moves on to the factory's next strategy instead of
    // starting over.
    InputFileFactory factory = createInputFileFactory(backupFile.getSourceFile(), backupSetId);
    do {
      retry = false;
      statsMgr.setAnalyzingFileTodo(todoSet.getBackupSetId(), fileTodo);
      try {
        // skip this file todo until there is a root for it on disk
        if (checkIfMissingRoot(backupFile)) {
          log.debug("Skipping file with no root on disk; roots={}, path={}, {}", roots.get(), backupFile.getPath(), fileTodoIndex);
          removeInProgressTodo = true;
          return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_NO_ROOT);
        }

        final ProcessTodoResult loadResult = loadFileTodo(fileTodo);

        if (loadResult.isSkip()) {
          removeInProgressTodo = true;
          return loadResult;
        }

        // only add parent directory of new content (not metadata or removed)
        // resource files stay in the parent
        if ((fileTodoIndex.isStateSave() || fileTodoIndex.isStateRefresh()) && !backupFile.isResourceFile()) {
          // Processing the parent directly queues its save task ahead of this file's, since tasks
          // run first in, first out.
          addParentFileTodoIfNecessary(todoSet, backupFile, true);
        }

        final FileStat fileStat = fileTodo.getFileStat();
        target.gatherRate();

        if (fileTodoIndex.isStateRemoved()) {
          // remove file
          removeFile(fileTodo);
        } else if (fileTodoIndex.isStateDeleted()) {
          // delete file
          if (!fileStat.exists()) {
            // A missing file is recorded as deleted only while its root is present; with the
            // volume gone the delete is skipped.
            if (checkIfMissingRoot(backupFile)) {
              log.debug("Delete indicated but file doesn't exist because there is NO root path...skipping; roots={}, path={}, {}", roots.get(), backupFile.getPath(), fileTodoIndex);
              removeInProgressTodo = true;
              return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_NO_ROOT);
            }
          } else {
            /*
             * On case-insensitive filesystems a file may exist but be cased differently.
             * The delete is only skipped when the name on disk matches exactly.
             */
            final String nameOnDisk = fileUtilityService.fixSeparators(fileUtilityService.getPathOnDisk(fileStat.getFile(), fileStat.isDirectory()));
            final String expectedName = fileUtilityService.fixSeparators(fileStat.getFile().getAbsolutePath());

            // An exact match means the file really exists and the delete is skipped; a name
            // differing only by case falls through and is recorded as a delete.
            if (expectedName.equals(nameOnDisk)) {
              log.debug("Delete indicated but file *does* exists...skipping {}", fileTodoIndex);
              removeInProgressTodo = true;
              return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_DOES_NOT_EXIST);
            }
          }

          deleteFile(fileTodo);
        } else {
          if (fileStat.exists()) {
            // save file, record file todo
            boolean skip = false;

            // Host exclusions apply only to cloud targets.
            if (target.isCloud()) {
              skip = target.getBackupManager().getBackupSetsManager().isExcludedForHost(todoSet.getBackupSetId(), backupFile.getPath());
              if (skip) {
                log.debug("Excluded for host destinations...skipping {}", fileTodoIndex);
                removeInProgressTodo = true;
                return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_EXCLUDED);
              }
            }

            final Version version = new Version(ut.getNextTimestamp(), fileStat);

            // A stop raised during the save is rethrown ahead of the IOException handler, so it
            // never counts as a read failure and never moves the factory to another strategy.
            try {
              final ProcessTodoResult result = saveFile(todoSet, fileTodo, version, factory);

              // Resource files are queued only after the main file was saved with content; a
              // metadata-only version does not bring them along.
              if (!result.isSkip()) {
                if (backupFile.isFile() && !fileTodo.isMetadataOnly()) {
                  // we got a file, also schedule any resource file todos
                  addResourceFileTodos(todoSet, backupFile);
                }
              } else {
                removeInProgressTodo = true;
                return result;
              }
            } catch (final QueueNotRunning | SharedMemory.SharedMemoryClosedException e) {
              // normal stop, rethrow without trying another strategy
              log.debug("Normal stop, do not retry with next strategy", e);
              throw e;
            } catch (final IOException ex) {
              // see if we need MMap
              boolean shouldAttemptMMap = false;

              for (final String s : MMAP_EXCEPTION_PREFIX_WHITELIST) {
                if (ex.getMessage() != null && ex.getMessage().startsWith(s)) {
                  shouldAttemptMMap = true;
                  break;
                }
              }
              // Retry only while the factory still has a strategy left; a matching lock message
              // lets that next strategy use memory mapping. The rethrow reaches the outer catch
              // with retry already set.
              retry = factory.hasNextStrategy(shouldAttemptMMap);
              throw ex;
            }
          } else {
            log.debug("Save indicated but file no longer exists...skipping {}", fileTodoIndex);
            removeInProgressTodo = true;
            return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_DOES_NOT_EXIST);
          }
        }
      } catch (final IOException e) {
        if (retry) {
          log.debug("Unable to read, trying next strategy. {}", e, fileTodo.getBackupFile().getSourcePath());
        } else {
          removeInProgressTodo = handleException(todoSet, fileTodo, e, true);
        }
      } catch (final Throwable e) {
        removeInProgressTodo = handleException(todoSet, fileTodo, e, true);
      } finally {
        if(!retry) {
          fileTodo.doneAnalyzing();
        }
        if (removeInProgressTodo) {
          todoSet.removeInProgressFileTodo(fileTodo);
          sendProgress(todoSet.getBackupSetId());
        }
      }
    } while (retry);

    return ProcessTodoResult.of(ProcessTodoResultAction.QUEUED);
  }

  ProcessTodoResult loadFileTodo(final FileTodo fileTodo) throws IOException {
    final FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
    final FileId fileId = fileTodoIndex.getFileId();
    final BackupFile backupFile = fileTodoIndex.getBackupFile();

    Version lastVersion = fileTodo.getLastVersion();

    if (lastVersion == null) {
      lastVersion = manifests.get().getLastVersion(fileId);
    }
    if (!fileTodoIndex.isNewFile() && !fileTodoIndex.isStateRefresh() && lastVersion == null) {
      if (!fileTodoIndex.isStateRemoved()) {
        log.warn("Analyze: Last Version is null for non-new file...skipping - {}", fileTodoIndex);
      } else {
        log.debug("Analyze: Last Version is null for removed file...skipping - {}", fileTodoIndex);
      }
      return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_NULL_VERSION);
    }

    if (lastVersion != null) {
      fileTodo.setLastVersion(lastVersion);
    }

    final File file = backupFile.getSourceFile(fileTodoIndex.getSourceLength());
    FileStat fileStat = fileTodo.getFileStat();

    if (fileStat == null) {
      fileStat = FileStat.getFileStat(file, backupFile.getFileType());
      fileTodo.setFileStat(fileStat);
    }

    if (lastVersion != null) {
      // Same rule as getFileTodo, but this metadata check ignores any metadata config; a file
      // current except for metadata becomes a metadata-only version.
      if (fileTodoIndex.isStateSave() && shouldSkipFile(fileStat, lastVersion)) {
        if (!hasMetadataChanged(manifests.get(), backupFile, fileStat)) {
          log.trace("Analyze: Last Version is current...skipping. {}", fileTodoIndex);
          return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_VERSION_IS_CURRENT);
        }

        log.trace("Analyze: metadata only version for fileTodoIndex={}", fileTodoIndex);
        fileTodo.setMetadataOnly(true);
      } else if (fileTodoIndex.isStateDeleted() && lastVersion.isDeleted()) {
        log.trace("Analyze: Last Version is already deleted...skipping. {}", fileTodoIndex);
        return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_ALREADY_DELETED);
      }
    }

    final boolean excludedFromBackup = metadataUtility.getHandler().isExcludedForBackup(fileStat);

    if (excludedFromBackup) {
      log.debug("Analyze: File flagged as exclude from backup...skipping. {}", fileTodo);
      return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_EXCLUDED);
    }

    fileTodo.setStartTime(System.currentTimeMillis());
    return ProcessTodoResult.of(ProcessTodoResultAction.QUEUED);
  }

  ProcessTodoResult addParentFileTodoIfNecessary(final BackupFileTodoSet todoSet, final BackupFile backupFile, final boolean direct) {
    ProcessTodoResult result = null;

    try {
      final FileId parentFileId = backupFile.getParentFileId();
      // Remembers per parent id whether it is excluded, so each parent is checked once until the
      // cache is cleared.
      Boolean excluded = parentCache.get(parentFileId);

      if (excluded == null) {
        excluded = Boolean.FALSE;
        final File parent = backupFile.getSourceFile().getParentFile();

        // A file with no parent ends the walk up the tree.
        if (parent != null) {
          FileId parentParentFileId = FileId.getParentFileId(parent);
          FileStat fileStat = FileStat.getFileStat(parent);

          if (fileStat.isSymlink() && !backupFile.isResourceFile()) {
            log.info("Treating parent symlink as a directory - parent={}, child backupFile={}", parent, backupFile);
            fileStat = FileStat.getFileStat(parent, (byte) 1); // directory file type
          }
          BackupFile parentBackupFile = new BackupFile(backupFile.getParentFileId(), parentParentFileId, fileStat);

          if (!fileStat.exists()) {
            log.warn("Parent file not found! Skipping parent={}, backupFile={}, direct={}", parent, backupFile, direct);
            // Returns before caching, so a missing parent is checked again for the next child.
            return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_DOES_NOT_EXIST);
          }

          final boolean excludedFromBackup = metadataUtility.getHandler().isExcludedForBackup(fileStat);

          if (excludedFromBackup) {
            log.debug("addParent: File flagged as exclude from backup...skipping - {}", parentBackupFile);
            excluded = Boolean.TRUE;
          }

          if (!excluded) {
            ProcessTodoResult result2;
            if (direct) {
              result2 = addFileDirectly(todoSet, parentBackupFile, fileStat);
            } else {
              result2 = addFile(todoSet, parentBackupFile, fileStat, false, MetadataConfig.SKIP_ALL);
            }

            excluded = (result2.getResultAction() == ProcessTodoResultAction.SKIP_EXCLUDED);

            // A skipped parent hands the check to its own parent; the walk stops at a queued
            // parent, a cached parent or the top of the tree, and the flag cached is the one
            // returned from the higher level.
            if (result2.isSkip()) {
              log.trace("Parent was not added as a todo so checking parentBackupFile={}", parentBackupFile);
              result2 = addParentFileTodoIfNecessary(todoSet, parentBackupFile, direct);
              excluded = (result2.getResultAction() == ProcessTodoResultAction.SKIP_EXCLUDED);
            }
          }
        }
        parentCache.put(parentFileId, excluded);
      }

      if (excluded) {
        if (log.isTraceEnabled()) {
          log.trace("addParent: Parent cached as exclude from backup...skipping - {}", backupFile);
        }
        result = ProcessTodoResult.of(ProcessTodoResultAction.SKIP_EXCLUDED);
      } else {
        result = ProcessTodoResult.of(ProcessTodoResultAction.SKIP_VERSION_IS_CURRENT);
      }
    } catch (final IOException e) {
      // Nothing is cached on failure, so the parent is tried again for the next child.
      final DebugException d = new DebugException(formatException("Problem adding parent todo - " + backupFile + ", " + e), e);
      log.warn(d.getMessage(), d);
      result = ProcessTodoResult.of(ProcessTodoResultAction.SKIP_ERROR);
    }
    return result;
  }

  private void addResourceFileTodos(final BackupFileTodoSet todoSet, final BackupFile backupFile) {
    final File sourceFile = backupFile.getSourceFile();
    final ResourceFile[] resourceFiles = metadataUtility.getHandler().getResourceFiles(sourceFile);

    if (resourceFiles != null) {
      for (final ResourceFile rsrcFile : resourceFiles) {
        // A failure on one resource file is logged and the rest are still added.
        try {
          final FileId rsrcFileId = FileId.getFileId(rsrcFile);
          final FileStat fileStat = FileStat.getFileStat(rsrcFile);
          // Resource files take the main file's id as their parent id.
          final BackupFile rsrcBackupFile = new BackupFile(rsrcFileId, backupFile.getFileId(), fileStat);
          final ProcessTodoResult result = addFileDirectly(todoSet, rsrcBackupFile, fileStat);

          if (result.isSkip()) {
            log.debug("File todo skipped for resource file. todo={}: {}", rsrcFile, result);
          }
        } catch (final IOException e) {
          final DebugException d = new DebugException(formatException("Problem adding resource todo - " + backupFile + ", rsrcFile=" + rsrcFile + ", " + e), e);
          log.warn(d.getMessage(), d);
        }
      }
    }
  }

  private boolean handleException(final BackupFileTodoSet todoSet, final FileTodo fileTodo, final Throwable e, final boolean todoWorker) {

    if (e instanceof QueueNotRunning || e instanceof SharedMemory.SharedMemoryClosedException) {
      log.debug("BackupQueue: Caught {}: {} - Skip! {}", e.getClass().getSimpleName(), e, fileTodo);
      target.stopBackup(BackupStopCode.NORMAL);
      return false;
    } else if (e instanceof DebugRuntimeException) {
      final String msg = formatException("Caught DebugRuntimeException: Stopping backup queue! " + e + ", " + fileTodo);
      target.logAndClose(msg, e);
      target.stop(BackupStopCode.DISCONNECT);
      return false;
    }

    final BackupFile backupFile = fileTodo.getBackupFile();
    boolean retry = false;

    if (e instanceof DataFileIOException) {
      if (!target.isClosing()) {
        final String msg = formatException("Caught DataFileIOException. Closing session! " + fileTodo + ", " + e);

        if (e instanceof DataFileClosedException) {
          // the Data File was likely closed due to shutdown and stop backup, so exception may be expected in some cases
          log.info(msg);
        } else {
          log.warn(msg, new DebugException(msg, e));
        }
        target.closeSession(IBackupEntity.CloseSessionReason.DATA_FILE_IO_EXCEPTION, e);
        target.stop(BackupStopCode.NONE);
      }
    } else if (e instanceof OutOfMemoryError) {
      bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupQueue! " + fileTodo));
    } else if (e instanceof MessageException) {
      if (!target.isClosing()) {
        log.info("Caught MessageException. Closing session! {}, {}", fileTodo, e);
        target.closeSession(IBackupEntity.CloseSessionReason.MEMORY_EXCEPTION, e);
        target.stop(BackupStopCode.DISCONNECT);
      }
      return false;
    } else if (e instanceof FileNotFoundException) {
      if (backupFile != null) {
        final File srcFile = backupFile.getSourceFile();

        if (todoWorker && srcFile.exists()) {
          // the source file still exists, retry it later
          log.warnWithDebugStack("Caught {} and source file exists. Skip and retry later! {}, {}", e, e.getClass().getSimpleName(), fileTodo, target);
          retry = true;
        }
      }

      if (!retry) {
        log.warnWithDebugStack("Caught FileNotFoundException. Skip and retry later! {}", e, fileTodo);
      }
    } else if (e instanceof AccessDeniedException) {
      log.warn("Access denied to file {}", ((AccessDeniedException) e).getFile());
      retry = true;
    } else if (e instanceof ContentConcurrentModificationIOException) {
      log.warn("File update detected as it was being read.  Skip and retry later! {}", fileTodo);
      retry = true;
    } else if (e instanceof IOException) {
      retry = true;

      if (!target.getManifestMgr().isInitializedWithoutConfirming()) {
        // since manifest is no longer initialized we definitely need to STOP backup.
        log.warn("Manifest is NO LONGER INITIALIZED! Closing session and stopping backup. {}", fileTodo, target);
        target.closeSession(IBackupEntity.CloseSessionReason.MANIFEST_NOT_INITIALIZED, e);
        target.stop(BackupStopCode.NONE);
      } else if (todoWorker) {
        log.warnWithDebugStack("Caught {}. Skip and retry later! {}, {}", e, e.getClass().getSimpleName(), fileTodo, target);
      }
    } else if (e instanceof InterruptedException) {
      // interrupted...Skip and retry later
      log.info("Interrupted... {}", fileTodo);
      retry = true;
    } else {
      final String msg = formatException("Problem: " + e + ", Skipping and removing! " + fileTodo);
      log.warn(msg, new DebugException(msg, e));
    }

    /*
     * Only the todo worker records retries; the todo stays in progress for a retried file
     */
    if (todoWorker && retry && backupFile != null) {
      // add returns false for a file already waiting, so the retry count rises once per file
      // however often it fails.
      final boolean added = retrySet.add(backupFile.getSourceFile());

      if (added) {
        statsMgr.adjustNumRetries(todoSet.getBackupSetId(), 1);
      }
      return false;
    }
    return true;
  }

  ProcessTodoResult saveFile(final BackupFileTodoSet todoSet, final FileTodo fileTodo, final Version newVersion, final InputFileFactory inputFileFactory) throws Exception {
    final BackupFile backupFile = fileTodo.getBackupFile();
    final FileVersion fileVersion = new FileVersion(backupFile, newVersion);
    final BackupCiphers.CipherCode encryptionCode = bm.getFileCipherCode();
    final ICipherPair cipher = bm.getBackupCiphers().getCipherPair(encryptionCode);
    final SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, cipher);
    final SaveControl saveControl = new SaveControl(fileTodo, statsMgr.getStats());

    final IBackupRule rule = BackupRuleFactory.getRuleByFileTodo(fileTodo);

    final BackupHandler handler = new BackupHandler(env, todoSet.getBackupSetId(), saveControl, fileEntryVersion, rule);
    todoBackupHandler = handler;
    Optional<BackupHandler.SaveResult> result = handler.executeSave(saveControl, inputFileFactory);

    if (result.isEmpty()) {
      // See BackupHandler.executeSave() for more info
      log.debug("Empty save result, skipping fileTodo={}", fileTodo);
      return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_DUPLICATE);
    }

    // Checked after the save so a stop during it throws QueueNotRunning instead of queueing a
    // SaveTask.
    saveControl.check();
    addTask(new SaveTask(handler, fileTodo, fileVersion, result.get().versionData, result.get().deltaStats));
    return ProcessTodoResult.of(ProcessTodoResultAction.QUEUED);
  }

  private void removeFile(final FileTodo fileTodo) {
    final BackupFile backupFile = fileTodo.getBackupFile();
    addTask(new RemoveTask(fileTodo));
    log.debug("{} Removed: {} {}", target.getTargetId(), backupFile.getFileId(), backupFile.getSourcePath());
  }

  private void deleteFile(final FileTodo fileTodo) {
    final Version version = fileTodo.getLastVersion();
    // Marks the stored last version deleted in place with a fresh unique timestamp; relies on
    // loadFileTodo having found a last version.
    version.deleted(ut.getNextTimestamp());
    final BackupFile backupFile = fileTodo.getBackupFile();

    assert fileTodo.getLastVersion().isDeleted();
    addTask(new DeleteTask(fileTodo));
    log.debug("{} Deleted: {} {}", target.getTargetId(), backupFile.getFileId(), backupFile.getSourcePath());
  }

  public void addNewBlock(final BackupHandler backupHandler, final FileTodo fileTodo, final ByteBuffer data, final SourceBlock sourceBlock,
                          final boolean specialData) throws IOException {

    final int numSourceBytes = sourceBlock.getSourceLength();

    // Special data is sent but not counted in the backup byte stats.
    if (!specialData) {
      statsMgr.addBackupData(fileTodo, numSourceBytes);
    }

    // add new data to be saved if env is not null
    final int outputLen = data.remaining();

    // With no env the stats above are still updated but no data task is queued.
    if (env != null) {
      final SharedMemoryBuffer sharedMem = env.getTodoSharedMemoryForBackupData(outputLen);
      final ByteBuffer output = sharedMem.getBuffer();
      output.put(data);
      // put advances the position; reset returns it to the buffer's mark, so the buffer from
      // getBuffer must carry a mark at the start of the copied bytes or this throws
      // InvalidMarkException.
      output.reset();
      BackupDataTask task = new BackupDataTask(backupHandler, fileTodo, sharedMem, sourceBlock, specialData);
      addTask(task);
    }
  }

  private void addTask(final Task task) {
    synchronized (tasks) {
      tasks.add(task);
      // Wakes the task worker if it waits in removeNextTask.
      tasks.notify();
    }
  }

  private Task removeNextTask() {
    synchronized (tasks) {
      // check if we can return the queued save task
      if (!tasks.isEmpty()) {
        // Passes the wakeup on while tasks remain.
        tasks.notify();
        return tasks.removeFirst();
      }
      // wait...
      try {
        final Stopwatch st = new Stopwatch();
        // Returns null after up to five seconds or a notify, so the task worker checks running and
        // completion between waits.
        tasks.wait(5000L);
        log.trace("removeNextTask...waited(ms): {}, {}", st.stop(), tasks);
      } catch (final InterruptedException e) {
        Thread.interrupted();
      }
    }
    return null;
  }

  void processTask(final BackupFileTodoSet todoSet, final Task task) throws IOException {
    boolean removeInProgressTodo = false;
    final FileTodo todo = task.getFileTodo();

    try {
      // Kept for toString, which other threads may call.
      lastTask = task;

      statsMgr.setSendingFileTodo(todoSet.getBackupSetId(), todo);

      target.gatherRate();

      if (task instanceof BackupDataTask) {
        BackupDataTask bdt = ((BackupDataTask) task);
        BackupHandler backupHandler = bdt.getBackupHandler();
        backupHandler.processBackupDataTask(bdt);
      } else {
        final AgentManifest manifest = manifests.get();

        // get file version
        if (task instanceof RemoveTask) {
          log.trace("Removing... {}", task);
          final long timestamp = System.currentTimeMillis();

          // we need to remove the reference to the file manifest, then write the fmf without a reference
          final FileId fileId = todo.getFileTodoIndex().getFileId();
          // The local manifest is updated before the message goes to the target.
          manifest.removeBackupFile(fileId, timestamp, AgentManifest.RemoveBackupFileReason.DELETE_FMF_AND_WRITE_REMOVED);
          target.sendMessage(new RemoveBackupFileMessage(fileId, timestamp));
          target.sendEvent(new FileRemoveDoneEvent(target, todo.getBackupFile()));
        } else {
          if (!(task instanceof FileVersionTask)) {
            throw new Exception(formatException("Unexpected task type! " + task));
          }
          boolean sendEvent = true;
          DeltaBlockStats deltaStats = null;
          final FileVersionTask fvTask = (FileVersionTask) task;
          final FileVersion fileVersion = fvTask.getFileVersion();
          final BackupCiphers.CipherCode encryptionCode = bm.getFileCipherCode();
          final ICipherPair cipher = bm.getBackupCiphers().getCipherPair(encryptionCode);
          final SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, cipher);

          // local manifest is updated with file entry version
          // and the file entry version is sent to the target
          if (task instanceof SaveTask) {
            // save file version
            final SaveTask st = (SaveTask) task;
            log.trace("Saving... {}", st);
            final VersionData versionData = st.getVersionData();
            final FileTodo fileTodo = st.getFileTodo();
            final Version lastVersion = fileTodo.getLastVersion();
            boolean ok = true;

            // skip a directory that already exists in the manifest
            if (fileVersion.isDirectory() && !fileTodo.isMetadataOnly() && existsAsDirectory(lastVersion, manifest, fileVersion.getFileId())) {
              log.trace("FMF Directory entry already exists...skipping! {}, {}", todo, this);
              ok = false;
              sendEvent = false;
            }

            if (ok) {
              manifest.saveBackupFile(fileEntryVersion, versionData, target.getKeepBlockState());

              // The plain path goes out only while setSendUnencryptedPath(true) is in effect;
              // otherwise null is sent.
              final String unencryptedPath = sendUnencryptedPath.get() ? fileVersion.getPath().getSafePath() : null;
              target.sendMessage(new SaveBackupFileMessage(fileEntryVersion, versionData, unencryptedPath));

              deltaStats = st.getDeltaStats();

              if (deltaStats != null) {
                statsMgr.adjustSessionDeltaSummary(deltaStats);
              }
            }
          } else if (task instanceof DeleteTask) {
            log.trace("Deleting... {}", task);

            manifest.deleteBackupFile(fileEntryVersion);
            target.sendMessage(new DeleteBackupFileMessage(fileEntryVersion));
          } else {
            throw new Exception(formatException("Unexpected file version task type! " + task));
          }

          if (sendEvent) {
            target.sendEvent(new FileBackupDoneEvent(target, fileVersion, deltaStats));
          }
        }

        todo.doneSending();
        removeInProgressTodo = true;
      }
    } catch (final Throwable e) {
      removeInProgressTodo = handleException(todoSet, task.getFileTodo(), e, false);
    } finally {
      if (removeInProgressTodo) {
        todoSet.removeInProgressFileTodo(todo);
        final boolean removedRetry = retrySet.remove(todo);

        if (removedRetry) {
          statsMgr.adjustNumRetries(todoSet.getBackupSetId(), -1);
        }
        sendProgress(todoSet.getBackupSetId());
      }
    }
  }

  /*
   * see if we already have a manifest entry indicating the directory exists
   */
  private boolean existsAsDirectory(final Version lastVersion, final AgentManifest manifest, final FileId fileId) throws IOException {
    // A known last version decides, and a deleted directory does not count. Without one, the
    // current file manifest entry is used.
    if (lastVersion != null) {
      return lastVersion.isDirectory() && !lastVersion.isDeleted();
    } else {
      // no last version, get latest from File Manifest
      final SecureFileVersion sfv = manifest.getFileManifest().getSecureBackupFileVersion(fileId);
      return sfv != null && sfv.isDirectory();
    }
  }

  public void sendBackupData(final FileTodo fileTodo, final int numActualBytes, final int numSourceBytes, final BackupData backupData,
                             final boolean specialData) throws MessageException {
    // send new data
    if (!specialData) {
      statsMgr.sendBackupData(fileTodo, numActualBytes, numSourceBytes);

      // store remote manifest size
      try {
        // Failing to store the remote manifest size is only logged; the data is still sent.
        final SourceArchiveProperties props = target.getManifestMgr().getPropertiesWithoutInitializing();
        if (props != null) {
          props.setRemoteManifestSize(statsMgr.getStats().getRemoteManifestSize());
          props.storePeriodically();
        }
      } catch (final Exception e) {
        log.warn("Problem setting remote manifest size! {}", e);
      }
    }
    target.sendMessage(new SaveBackupDataMessage(backupData));
    sendProgress(fileTodo.getBackupSetId());
  }

  public void addExistingBlock(final FileTodo fileTodo, final long numSourceBytes) {
    statsMgr.addExistingBlock(fileTodo, numSourceBytes);
    sendProgress(fileTodo.getBackupSetId());
  }

  private void closeHandlers() {
    if (todoBackupHandler != null) {
      todoBackupHandler.close();
      todoBackupHandler = null;
    }

    clearTasks();
  }

  private void closeEnv() {
    if (env != null) {
      env.close();
      env = null;
    }
  }

  private static class RetrySet {

    private final Set<File> files = new TreeSet<>();

    public synchronized boolean add(final File file) {
      return files.add(file);
    }

    public synchronized boolean remove(final FileTodo todo) {
      if (!files.isEmpty()) {
        final FileStat fs = todo.getFileStat();
        if (fs != null) {
          return files.remove(fs.getFile());
        }
      }

      return false;
    }

    public synchronized void clear() {
      files.clear();
    }

    public synchronized Collection<File> getFiles() {
      // Returns a copy so callers iterate without the lock.
      return new ArrayList<>(files);
    }

  }

  // - - - - - - - - - - TodoWorker - - - - - - - - - -

  private class TodoWorker extends AWorker {

    private BackupFileTodoSet currentTodoSet;
    private FileTodoIndex todoIndex;

    // remote index container lookup
    private BlockLookupCache blockLookupCache;

    public TodoWorker() {
      super("BQTodoWkr-" + target.getTargetId());
    }

    public void start(final BackupFileTodoSet currentTodoSet) {
      log.info("TodoWorker.start: currentTodoSet={}", currentTodoSet);

      this.currentTodoSet = currentTodoSet;
      super.start();
    }

    @Override
    public void stop() {
      log.info("TodoWorker.stop: currentTodoSet={}", currentTodoSet);

      // interrupt block lookup cache if needed
      if (blockLookupCache != null) {
        // Interrupts any block lookup load before the thread stops so the worker is not held by
        // it.
        blockLookupCache.interruptLoad();
        blockLookupCache = null;
      }
      super.stop();
    }

    @Override
    protected void initialize() throws Exception {
      super.initialize();
      todoIndex = null;
      backupStarted(currentTodoSet);

      // Runs after backupStarted, which creates env at the start of a run; env must be set by
      // then.
      blockLookupCache = env.getManifest().getSourceBlockManifest().getPossiblyUninitializedBlockLookupCache();
    }

    @Override
    protected void doWork() throws IOException {
      todoIndex = currentTodoSet.getNextFileTodo(todoIndex); // get and remove file todo from set

      if (todoIndex != null) {
        processTodo(currentTodoSet, new FileTodo(todoIndex));
      } else {
        if (log.isTraceEnabled()) {
          log.trace("No file todos");
        }
        taskWorker.wakeup();
      }
    }

    @Override
    protected boolean handleException(final Throwable e) {
      handleWorkerException(this, currentTodoSet, e);
      return false; // stop completely
    }

    /**
     * Wake up if waiting for todo set state changes.
     */
    @Override
    public void wakeup() {
      final BackupFileTodoSet set = currentTodoSet;

      if (set != null) {
        set.wakeup();
      }
    }

    @Override
    protected void finish() {
      log.info("TodoWorker.finishing... currentTodoSet={}", currentTodoSet);

      if (Thread.interrupted()) {
        log.info("TodoWorker.finishing... was interrupted.");
      }
      todoIndex = null;
      final Stopwatch st = new Stopwatch();
      super.finish();

      backupStopped(currentTodoSet);

      taskWorker.wakeup();

      log.info("TodoWorker.finished. time(ms)={}, currentTodoSet={}", st.stop(), currentTodoSet);
    }

  }

  // - - - - - - - - - - TaskWorker - - - - - - - - - -

  private class TaskWorker extends AWorker {

    private BackupFileTodoSet currentTodoSet;

    TaskWorker() {
      super("BQTaskWrk-" + target.getTargetId());
    }

    public void start(final BackupFileTodoSet currentTodoSet) {
      log.info("TaskWorker.start: currentTodoSet={}", currentTodoSet);

      this.currentTodoSet = currentTodoSet;
      super.start();
    }

    @Override
    public void stop() {
      log.info("TaskWorker.stop: currentTodoSet={}", currentTodoSet);
      super.stop();
    }

    @Override
    protected void doWork() throws Exception {
      final Task task = removeNextTask(); // get and remove the next task

      if (task != null) {
        processTask(currentTodoSet, task);
      }

      // check if no longer running
      if (!super.isRunning()) {
        // Completion is checked only while the worker runs, so a stopped backup is not reported
        // complete.
        log.trace("TaskWorker is no longer running...returning");
        return;
      }

      // check if task worker is done
      if (isBackupDone(currentTodoSet)) {
        backupCompleted(currentTodoSet);
      }
    }

    @Override
    protected boolean handleException(final Throwable e) {
      handleWorkerException(this, currentTodoSet, e);
      // Returning false stops the task worker as well.
      return false;
    }

    @Override
    public void wakeup() {
      synchronized (tasks) {
        tasks.notify();
      }
    }

    @Override
    public void finish() {
      log.info("TaskWorker.finishing... currentTodoSet={}", currentTodoSet);

      super.finish();
      // Pending tasks are discarded and this thread's manifest is closed.
      clearTasks();
      manifests.close();

      synchronized (target) {
        // Releases startBackup, which waits on target until both workers stop.
        target.notifyAll();
      }
      log.info("TaskWorker.finished. currentTodoSet={}", currentTodoSet);
    }
  }

  private void handleWorkerException(final AWorker worker, final BackupFileTodoSet todoSet, final Throwable e) {
    if (e instanceof OutOfMemoryError) {
      bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupQueue worker=" + worker));
    }
    final String msg = formatException("Caught unexpected exception...closing session! - worker=" + worker + ", " + e);
    log.warn(msg, new DebugException(msg, e));

    todoSet.close();
    target.closeSession(IBackupEntity.CloseSessionReason.WORKER_EXCEPTION, e);
  }

  private void backupStarted(final BackupFileTodoSet todoSet) {
    synchronized (target) {
      // Setup runs only when the target is not yet backing up; otherwise the current run's env and
      // stats are kept.
      if (!target.isBackingUp()) {
        todoSet.backupStarted();
        parentCache.clear();
        clearRetries(todoSet.getBackupSetId());

        // reset the new block number
        try {
          // A failed reset is logged and the backup still starts.
          manifests.get().getSourceBlockManifest().resetNewBlockNumber();
        } catch (final IOException e) {
          final DebugException d = new DebugException(formatException("Problem resetting new block number at start of backup! " + e), e);
          log.warn(d.getMessage(), d);
        }

        // reset progress stats
        statsMgr.startBackupRun(todoSet.getBackupSetId());
        lastCompletionRatio = 0.0;
        lastSendProgressTimestamp = System.currentTimeMillis();
        lastSendToAuthorityTimestamp = System.currentTimeMillis();

        // inform target that backup has started
        target.backupStarted(todoSet.getBackupSetId());

        // initialize backup properties (env)
        env = new BackupEnv(target, target.getManifestMgr());
      }
    }
  }

  private void backupStopped(final BackupFileTodoSet todoSet) {
    // Called outside the target lock.
    todoSet.backupStopped();

    synchronized (target) {
      // only report the stop if the target is still backing up
      if (target.isBackingUp()) {
        // Reported only while the target is still backing up.
        statsMgr.stopBackupRun(todoSet.getBackupSetId());

        // inform target that backup has stopped
        target.backupStopped(todoSet.getBackupSetId(), stopReasonCode);
      }
      // Wakes startBackup waiting on target.
      target.notifyAll();
    }
    parentCache.clear();
    manifests.close();
    closeHandlers();
    closeEnv();
    log.info("== BackupQueue's BackupWorker stopped.");

    SystemProperties.gc("End of backup", Level.INFO);

  }

  private void backupCompleted(final BackupFileTodoSet todoSet) {
    // stop backup with reason code for completed
    synchronized (target) {
      // The run is reported stopped with NONE, then the queue is stopped with NORMAL.
      if (target.isBackingUp()) {
        statsMgr.stopBackupRun(todoSet.getBackupSetId());

        // inform target that backup has stopped
        target.backupStopped(todoSet.getBackupSetId(), BackupStopCode.NONE);
      }
      target.stopBackup(BackupStopCode.NORMAL);
    }
  }

  private void sendProgress(final Long backupSetId) {
    long now = System.currentTimeMillis();
    // 900000 ms is 15 minutes between sends to the authority.
    boolean sendToAuthority = now - lastSendToAuthorityTimestamp >= 900000L;
    long sinceLast = now - lastSendProgressTimestamp;

    if (target.isCloud()) {
      // Cloud targets send at most every 300000 ms (5 minutes), whatever the progress.
      if (sinceLast >= 300000L) {
        this.lastSendProgressTimestamp = now;
        target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);

        if (sendToAuthority) {
          lastSendToAuthorityTimestamp = now;
        }
      }
    } else {
      // check at most every second; report once a minute or when the completion ratio changed by more than 1%
      if (sinceLast >= 1000L) {
        BackupClientStats stats = statsMgr.getStats();
        double completionRatio = stats.getFileTodoStats(backupSetId).getCompletionRatio(true);

        // Example: a ratio going from 0.40 to 0.415 (+0.015) sends at once; 0.40 to 0.405 waits
        // for the 60000 ms minute.
        if (sinceLast >= 60000L || completionRatio - lastCompletionRatio > 0.01) {
          this.lastSendProgressTimestamp = now;
          target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);
          lastCompletionRatio = completionRatio;

          if (sendToAuthority) {
            lastSendToAuthorityTimestamp = now;
          }
        }
      }
    }
  }

  InputFileFactory createInputFileFactory(final File sourceFile, final Long backupSetId) {
    return new InputFileFactory(SystemProperties.getOs(), vss, sourceFile, backupSetId, env);
  }

  public class SaveControl implements IDeltaBlocksContext {

    private final FileTodo fileTodo;
    private final Duration readDuration;
    private final Duration deltaDuration;
    private final Duration compressDuration;
    private final Duration encryptDuration;

    public SaveControl(final FileTodo fileTodo, final BackupClientStats stats) {
      this.fileTodo = fileTodo;
      this.readDuration = stats.getReadDuration();
      this.deltaDuration = stats.getDeltaDuration();
      this.compressDuration = stats.getCompressDuration();
      this.encryptDuration = stats.getEncryptDuration();
    }

    @Override
    public Object getData() {
      return fileTodo; // allow delta blocks to return the FileTodo
    }

    @Override
    public void check() throws ControlException {
      // Called per block; throwing QueueNotRunning is how a stop reaches a save in progress.
      if (!isRunning()) {
        throw new QueueNotRunning("BackupQueue not running when processing blocks! " + this);
      }
      throttlerInstance.throttle();
    }

    public Duration getReadDuration() {
      return readDuration;
    }

    @Override
    public Duration getDeltaDuration() {
      return deltaDuration;
    }

    public Duration getCompressDuration() {
      return compressDuration;
    }

    public Duration getEncryptDuration() {
      return encryptDuration;
    }
  }

  public enum ProcessTodoResultAction {
    QUEUED,
    SKIP_EXCLUDED,
    SKIP_VERSION_IS_CURRENT,
    SKIP_NO_ROOT,
    SKIP_DOES_NOT_EXIST,
    SKIP_ALREADY_DELETED,
    SKIP_NULL_VERSION,
    SKIP_DUPLICATE,
    SKIP_ERROR,
  }

  public static class ProcessTodoResult implements Serializable {

    private static final long serialVersionUID = -2393085757207816816L;
    private final ProcessTodoResultAction resultAction;

    public static ProcessTodoResult of(final ProcessTodoResultAction resultAction) {
      return new ProcessTodoResult(resultAction);
    }

    private ProcessTodoResult(final ProcessTodoResultAction resultAction) {
      this.resultAction = resultAction;
    }

    public boolean isSkip() {
      // Every action but QUEUED counts as a skip, SKIP_ERROR included.
      return this.resultAction != ProcessTodoResultAction.QUEUED;
    }

    public ProcessTodoResultAction getResultAction() {
      return this.resultAction;
    }

    public boolean isQueued() {
      return this.resultAction == ProcessTodoResultAction.QUEUED;
    }

    @Override
    public String toString() {
      return "[resultAction=" + this.resultAction.toString() + "]";
    }
  }

  /*
   * Warning logging de-duplication state
   */
  /**
   * How often to repeat the same WARN/thread dump for a stuck worker.
   */
  private static final long WARN_REPEAT_INTERVAL_MS = 300000L;
  /**
   * Compared by identity with the worker objects.
   */
  private Object lastWarnedTaskWorkerId;
  private Object lastWarnedTodoWorkerId;
  private long lastWarnedTimestamp;
  // last task taken for processing
  private volatile Task lastTask;

  private String getLogSuffix() {
    return "; " + target;
  }

  private String formatException(final String msg) {
    return "BQ:: " + msg + getLogSuffix();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("BackupQueue[");
    sb.append(target.getIdPair());
    sb.append(", running=").append(Bool.toChar(running));
    sb.append(", #tasks=").append(tasks.size());
    sb.append(", sets=").append(getBackupFileTodoSets());

    BackupHandler backupHandler = todoBackupHandler;

    if (backupHandler != null) {
      sb.append(", compression=").append(backupHandler.isCompressionEnabled());
      sb.append(", cypher=").append(backupHandler.getCipherCode());
    }
    sb.append(", env=").append(env);
    sb.append(", todow=").append(todoWorker);
    sb.append(", taskw=").append(taskWorker);
    sb.append(", lastTask=").append(lastTask);
    sb.append(", aif=").append(sendUnencryptedPath);
    sb.append("]");
    return sb.toString();
  }

  private static class ParentCache
      extends SizedMap<FileId, Boolean> {

    public ParentCache() {
      // Holds up to 10000 parent entries.
      super(10000);
    }

    @Override
    public void clear() {
      super.clear();
    }
  }

  private class Manifests {

    /**
     * Each thread keeps its own manifest; get reopens it when missing or closed and throws when
     * none can be opened.
     */
    private final ThreadLocal<AgentManifest> manifests = new ThreadLocal<>();

    /**
     * Gets (and opens) the manifest for the current thread.
     */
    private AgentManifest get() {
      AgentManifest manifest = manifests.get();

      if (manifest == null || !manifest.isOpen()) {
        manifest = target.getManifestMgr().openManifest();

        if (manifest != null) {
          manifests.set(manifest);
        } else {
          throw new RuntimeException(formatException("Failed to open Manifest for thread=" + Thread.currentThread()));
        }
      }
      return manifest;
    }

    /**
     * Affects only the calling thread's manifest; one opened in another thread stays open.
     */
    private void close() {
      final AgentManifest manifest = manifests.get();

      if (manifest != null) {
        manifests.remove();
        target.getManifestMgr().closeManifest(manifest);
        target.getManifestMgr().closeFilesIfUnused();
      }
    }
  }
}
