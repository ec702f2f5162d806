package com.renrilin.backup.save;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.manifest.ErrorRescanEvent;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.BackupEnv;
import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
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
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Os;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.UniqueTimestamp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;

/**
 * Backup client queue.
 */
public class BackupQueue {

    private final Logger log = LoggerFactory.getLogger(BackupQueue.class, () -> "BQ:: ", () -> getLogSuffix());
    private static final int WORKER_SHUDOWN_WARN_COUNT = 6;
    private static final int WORKER_SHUTDOWN_WAIT_SECONDS = 5;
    private final BackupClientV1 target;
    private final BackupManager bm;
    private final IBackupMetadataUtility metadataUtility;
    private final BackupStatsManager statsMgr;
    /**
     * Guarded by synchronizing on the map itself.
     */
    private final HashMap<Long, BackupFileTodoSet> backupFileTodoSets = new HashMap<>();
    private final BackupFileTodoSet.Handler todoSetHandler;
    private final LinkedList<Task> tasks = new LinkedList<>();
    private final RetrySet retrySet = new RetrySet();
    /**
     * Guarded by the target's monitor.
     */
    private boolean running;
    private BackupStopCode stopReasonCode = BackupStopCode.NONE;
    private boolean scanning;

    private TodoWorker todoWorker;
    private TaskWorker taskWorker;
    private BackupEnv env;
    private BackupHandler todoBackupHandler;
    private double lastCompletionRatio;
    private long lastSendProgressTimestamp;
    private long lastSendToAuthorityTimestamp;
    private ParentCache parentCache = new ParentCache();

    private Manifests manifests = new Manifests();
    private final ThrottlerManager.ThrottlerInstance throttlerInstance;
    private final RootPaths roots;
    /**
     * Gives each new and deleted version a distinct timestamp.
     */
    private final UniqueTimestamp ut = new UniqueTimestamp();

    public BackupQueue(BackupClientV1 target) {
        this(target, new BackupMetadataUtility(MetadataServices.getInstance()));
    }

    public BackupQueue(BackupClientV1 target, IBackupMetadataUtility metadataHandler) {
        this.target = target;
        bm = target.getBackupManager();
        statsMgr = new BackupStatsManager(this.target.getStats());
        roots = bm.getRoots();
        todoWorker = new TodoWorker();
        taskWorker = new TaskWorker();
        throttlerInstance = target.getThrottlerInstance();
        metadataUtility = Objects.requireNonNull(metadataHandler);
        this.todoSetHandler = new BackupFileTodoSet.Handler() {
            public void rescan(Long backupSetId) {
                target.sendEvent(new ErrorRescanEvent(target, backupSetId));
            }
        };
    }

    /**
     * When a set to copy is given, the new set is cleared first, including retries and queued
     * tasks, then filled from the copy.
     */
    public void addBackupFileTodoSet(Long backupSetId, FileTodoSet anotherFileTodoSet) throws IOException {
        BackupFileTodoSet set = addBackupFileTodoSet(backupSetId);
        if (anotherFileTodoSet != null) {
            log.info("addBackupFileTodoSet backupSetId={}, toCopy={}", backupSetId, anotherFileTodoSet);
            clearFileTodos(backupSetId);
            set.copy(anotherFileTodoSet);
        }
    }

    /**
     * One set per backup set id. The assert only holds with assertions on; otherwise a second add
     * replaces the first.
     */
    private BackupFileTodoSet addBackupFileTodoSet(Long backupSetId) {
        final String cachePath = target.getBackupManager().getConfig().cachePath.getValue();
        BackupFileTodoSet set = new BackupFileTodoSet(backupSetId, target.getTargetId(), cachePath, statsMgr, todoSetHandler);
        synchronized (backupFileTodoSets) {
            assert !backupFileTodoSets.containsKey(backupSetId);
            backupFileTodoSets.put(backupSetId, set);
        }
        return set;
    }

    /**
     * The set is removed under the lock but deleted outside it, so other map users are not blocked
     * during the delete.
     */
    public void deleteBackupFileTodoSet(Long backupSetId) {
        BackupFileTodoSet removed;
        synchronized (backupFileTodoSets) {
            removed = backupFileTodoSets.remove(backupSetId);
        }
        if (removed != null) {
            removed.delete();
        }
    }

    private BackupFileTodoSet getBackupFileTodoSet(Long backupSetId) {
        BackupFileTodoSet set;
        synchronized (backupFileTodoSets) {
            set = backupFileTodoSets.get(backupSetId);
            if (set == null) {
                throw new RuntimeException(formatException("BackupSet MISSING for backupSetId=" + backupSetId));
            }
        }
        return set;
    }

    /**
     * Returns a copy so callers can iterate without holding the map lock.
     */
    private Collection<BackupFileTodoSet> getBackupFileTodoSets() {
        ArrayList<BackupFileTodoSet> list;
        synchronized (backupFileTodoSets) {
            list = new ArrayList<BackupFileTodoSet>(backupFileTodoSets.values());
        }
        return list;
    }

    public ThrottlerManager.ThrottlerInstance getThrottlerInstance() {
        return throttlerInstance;
    }

    /**
     * Stops the workers before closing the sets they read from.
     */
    public void close() {
        stopBackup(BackupStopCode.CLOSED);
        for (BackupFileTodoSet set : getBackupFileTodoSets()) {
            set.close();
        }
    }

    public Collection<File> getRetryFiles() {
        return retrySet.getFiles();
    }

    /**
     * Every pending retry is dropped, whichever set it came from. Only the given set's retry stats
     * are reset.
     */
    public void clearRetries(Long backupSetId) {
        retrySet.clear();
        statsMgr.clearRetries(backupSetId);
    }

    /**
     * Starts both workers for one backup set while holding the target's monitor. If either worker
     * from a previous run is still alive, the loop keeps stopping and waiting until both report
     * stopped. Only then is running set, so two runs never overlap. A call while already running
     * does nothing, even for a different backup set.
     */
    public void startBackup(Long backupSetId) throws IOException {
        assert backupSetId != null;
        synchronized (target) {
            log.info("startBackup. backupSetId={}", backupSetId);
            if (!running) {
                BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
                int count = 0;
                while (!running) {
                    if (!todoWorker.isStopped() || !taskWorker.isStopped()) {
                        count++;
                        waitToStopWhileStarting(count);
                    } else {
                        running = true;
                        stopReasonCode = BackupStopCode.NONE;
                        todoSet.open();
                        todoWorker.start(todoSet);
                        taskWorker.start(todoSet);
                        log.debug("BackupQueue started for backupSetId={}...", backupSetId);
                        break;
                    }
                }
            } else {
                log.debug("BackupQueue backup is already running. backupSetId={}", backupSetId);
            }
        }
    }

    /**
     * Must be called holding the target's monitor, because target.wait() needs it. The wait
     * releases that monitor, which lets TaskWorker.finish and backupStopped take it and call
     * notifyAll. Each pass waits at most 5 s. With a warn count of 6, a warning and thread dump
     * are logged about every 30 s (6 × 5 s) while a worker stays alive.
     */
    private void waitToStopWhileStarting(int count) {
        log.debug("BackupQueue worker not stopped...waiting, count={}", count);
        taskWorker.stop();
        todoWorker.interrupt();
        todoWorker.stop();
        if ((count % WORKER_SHUDOWN_WARN_COUNT) == 0) {
            if (!taskWorker.isStopped()) {
                DebugException d = new DebugException(formatException(
                        "BackupQueue FAILED to start. TaskWorker didn't stop. Will keep waiting."));
                log.warn(d.getMessage(), d);
                LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
            }
            if (!todoWorker.isStopped()) {
                DebugException d = new DebugException(formatException(
                        "BackupQueue FAILED to start. TodoWorker didn't stop. Will keep waiting."));
                log.warn(d.getMessage(), d);
                LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
            }
        }
        try {
            target.wait(WORKER_SHUTDOWN_WAIT_SECONDS * 1000);
        } catch (InterruptedException e) {
            Thread.interrupted(); // clear interrupted state
        }
    }

    /**
     * Order matters. Clearing running first makes SaveControl.check() throw QueueNotRunning inside
     * any block being saved. The workers are told to stop next. closeHandlers() then ends the
     * current save and drops queued tasks. Only after waiting up to 1 s is the env closed. The
     * workers are not guaranteed to have stopped by then.
     */
    public void stopBackup(BackupStopCode stopReasonCode) {
        synchronized (target) {
            if (running) {
                log.info("Stopping save queue backup...stopReasonCode={}", stopReasonCode);
                running = false;
                this.stopReasonCode = stopReasonCode;
                taskWorker.stop();
                todoWorker.stop();
                closeHandlers();
                waitForStop(1000);
                closeEnv();
                log.debug("...BackupQueue stopped.");
            } else {
                log.debug("BackupQueue already stopped.");
            }
        }
    }

    /**
     * Polls every 25 ms until both workers stop or waitTime ms pass. It can return with a worker
     * still running. A waitTime of zero or less returns at once.
     */
    private void waitForStop(long waitTime) {
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            long waited = 0;
            while ((!taskWorker.isStopped() || !todoWorker.isStopped())
                   && (waited = (System.currentTimeMillis() - start)) < waitTime) {
                ThreadUtils.delay(25);
            }
            log.trace("...waited={}", waited);
        }
    }

    /**
     * Returns true if backup queue is running and accepting data.
     */
    public final boolean isRunning() {
        synchronized (target) {
            return running;
        }
    }

    public void clearFileTodos(Long backupSetId) {
        try {
            parentCache.clear();
            clearRetries(backupSetId);
            getBackupFileTodoSet(backupSetId).clear();
            clearTasks();
        } catch (IOException e) {
            DebugException d =
                    new DebugException(formatException(
                            "Problem in clearFileTodos() backupSetId=" + backupSetId + ", " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * SaveTask handlers are closed before the tasks are dropped. Other task types are simply
     * discarded.
     */
    private void clearTasks() {
        synchronized (tasks) {
            if (!tasks.isEmpty()) {
                log.debug("Clearing tasks - #tasks={}", tasks.size());
                for (Task task : tasks) {
                    if (task instanceof SaveTask) {
                        ((SaveTask) task).closeHandler();
                    }
                }
                tasks.clear();
            }
        }
    }

    public void scanStarted(Long backupSetId) throws IOException {
        log.info("scanStarted. backupSetId={}", backupSetId);
        BackupFileTodoSet set = getBackupFileTodoSet(backupSetId);
        set.open();
        set.startLoading();
        parentCache.clear();
        scanning = true;
        statsMgr.updateScan(backupSetId, true, 0, 0L);
    }

    /**
     * backupComplete needs at least one file backed up in this run's stats and none remaining in
     * this set. A scan that finds nothing to do does not report completion. The set id goes into
     * the usage update only when complete.
     */
    public void scanDone(Long backupSetId, int numFiles, long numBytes) {
        doneLoading(backupSetId);
        scanning = false;
        statsMgr.updateScan(backupSetId, false, numFiles, numBytes);
        boolean backupComplete = false;
        int numFilesBackedUp = statsMgr.getStats().getNumFilesBackedUp();
        int numRemainingFilesToBackup = statsMgr.getStats()
                .getFileTodoStats(backupSetId)
                .getNumRemainingFilesToBackup();
        if (numFilesBackedUp > 0 && numRemainingFilesToBackup == 0) {
            backupComplete = true;
        }

        String debugDetails = log.isDebugEnabled() ? (", stats=" + statsMgr) : "";
        log.info("scanDone. backupComplete={}, backupSetId={}, numFiles={}, numBytes={}{}",
                 backupComplete,
                 backupSetId,
                 numFiles,
                 numBytes,
                 debugDetails);

        target.updateAndSendBackupUsageStats(true, backupComplete, (backupComplete ? backupSetId : null));
        manifests.close();
    }

    public void fileCheckStarted(Long backupSetId) throws IOException {
        BackupFileTodoSet set = getBackupFileTodoSet(backupSetId);
        set.open();
        set.startLoading();
    }

    public void fileCheckDone(Long backupSetId) {
        // keep todo worker running if scanning since scan is providing todos
        if (!scanning) {
            doneLoading(backupSetId);
        }
        manifests.close();
    }

    private void doneLoading(Long backupSetId) {
        getBackupFileTodoSet(backupSetId).doneLoading();
        todoWorker.wakeup();
    }

    private boolean isBackupDone(BackupFileTodoSet todoSet) {
        if (!todoSet.isDoneLoading()) {
            return false;
        }
        synchronized (tasks) {
            return (tasks.size() == 0);
        }
    }

    /**
     * Add a deleted file and its children to the backup set queue.
     */
    public void addDeletedTree(Long backupSetId, FileId parentFileId) throws IOException, CryptoException {
        ClientManifest2 manifest = manifests.get();
        if (manifest != null) {
            SecureFileVersion entry = manifest.getFileManifest().getSecureBackupFileVersion(parentFileId);
            if (entry != null) {
                addDeleteFiles(getBackupFileTodoSet(backupSetId), manifest, entry);
            }
        }
    }

    /**
     * Depth first: each entry is queued before its children. Recursion depth equals the depth of
     * the tree.
     */
    private void addDeleteFiles(BackupFileTodoSet todoSet, ClientManifest2 manifest, SecureFileVersion entry)
            throws
            IOException,
            CryptoException {
        BackupFile backupFile = entry.getBackupFile().toBackupFile(bm.getBackupCiphers());
        addDeletedFileTodoIndex(todoSet, backupFile, entry.getVersion());
        Collection<SecureFileVersion> children = manifest.getFileManifest().getChildren(backupFile.getFileId());
        if (children != null && children.size() > 0) {
            for (SecureFileVersion child : children) {
                addDeleteFiles(todoSet, manifest, child);
            }
        }
    }

    public boolean addDeletedFileTodoIndex(Long backupSetId, BackupFile backupFile, Version lastVersion)
            throws IOException {
        return addDeletedFileTodoIndex(getBackupFileTodoSet(backupSetId), backupFile, lastVersion);
    }

    /**
     * Queues a delete only when a last version exists and is not already deleted. Returns whether
     * one was queued.
     */
    private boolean addDeletedFileTodoIndex(BackupFileTodoSet todoSet, BackupFile backupFile, Version lastVersion)
            throws IOException {
        if (lastVersion != null && !lastVersion.isDeleted()) {
            FileTodoIndex deletedIndex = FileTodoIndex.newDeletedIndex(backupFile, lastVersion.getSourceLastModified());
            todoSet.addFileTodoIndex(deletedIndex);
            return true;
        }
        return false;
    }

    public void addRemovedFileTodoIndex(Long backupSetId, BackupFile backupFile) throws IOException {
        FileTodoIndex index = FileTodoIndex.newRemovedIndex(backupFile);
        getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
    }

    public void addRefreshFileTodoIndex(Long backupSetId, BackupFile backupFile, long length) throws IOException {
        FileTodoIndex index = FileTodoIndex.newRefreshIndex(backupFile, length);
        getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
    }

    public final boolean addFile(Long backupSetId,
                                 BackupFile backupFile,
                                 FileStat fileStat,
                                 boolean topLevel,
                                 MetadataConfig metadataConfig) throws IOException {
        BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
        return addFile(todoSet, backupFile, fileStat, topLevel, metadataConfig);
    }

    private final boolean addFile(BackupFileTodoSet todoSet,
                                  BackupFile backupFile,
                                  FileStat fileStat,
                                  boolean topLevel,
                                  MetadataConfig metadataConfig) throws IOException {
        try {
            ClientManifest2 manifest = manifests.get();
            FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, metadataConfig);
            if (fileTodo == null) {
                if (topLevel) {
                    log.debug("Checking top level file {}", backupFile);
                    try {
                        addParentFileTodoIfNecessary(todoSet, backupFile, false);
                    } catch (SkipFileTodoException e) {
                        // invalid parent
                    }
                }
                return false;
            } else {
                todoSet.addFileTodoIndex(fileTodo.getFileTodoIndex());
            }
            return true;
        } catch (DataFileClosedException e) {
            todoSet.close();
            throw e;
        }
    }

    private boolean addFileDirectly(BackupFileTodoSet todoSet, BackupFile backupFile, FileStat fileStat)
            throws SkipFileTodoException, IOException {
        ClientManifest2 manifest = manifests.get();
        FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, MetadataConfig.SKIP_ALL);
        if (fileTodo == null) {
            return false;
        } else {
            processTodo(todoSet, fileTodo);
        }
        return true;
    }

    /**
     * Returns null when the file is unchanged and its metadata either isn't checked or hasn't
     * changed. No last version in the manifest means a new file.
     */
    private FileTodo getFileTodo(ClientManifest2 manifest,
                                 BackupFile backupFile,
                                 FileStat fileStat,
                                 MetadataConfig metadataConfig) throws IOException {
        FileId fileId = backupFile.getFileId();
        Version lastVersion = manifest.getLastVersion(fileId);
        boolean newFile = true;
        if (lastVersion != null) {
            newFile = false;
            if (shouldSkipFile(fileStat, lastVersion)) {
                boolean shouldCheckMetadata = metadataUtility.shouldCheckMetadata(metadataConfig,
                                                                                  backupFile.isDirectory());
                boolean metadataChanged = shouldCheckMetadata
                                          ? hasMetadataChanged(manifest, backupFile, fileStat)
                                          : false;

                if (!metadataChanged) {
                    return null;
                }
            }
        }
        FileTodoIndex index = FileTodoIndex.newIndex(backupFile,
                                                     newFile,
                                                     fileStat.length(),
                                                     fileStat.lastModified());
        FileTodo todo = new FileTodo(index);
        todo.setLastVersion(lastVersion);
        todo.setFileStat(fileStat);
        return todo;
    }

    /**
     * Any failure inside the comparison is logged and treated as unchanged. Failures reading the
     * file history above the try still propagate. The block supplier returns null when the source
     * block can't be read.
     */
    private boolean hasMetadataChanged(ClientManifest2 manifest, BackupFile backupFile, FileStat fileStat)
            throws FileManifest.FileManifestEntryRemovedException, IOException {
        final FileHistory fileHistory = manifest.getFileManifest().getFileHistory(backupFile.getFileId());
        final VersionData lastVersionData = fileHistory.getLastVersionData();
        final long metadataBlockNum = lastVersionData.getMetadataBlockNumber();
        try {
            return metadataUtility.hasMetadataChanged(bm.getBackupCiphers(),
                                                      target.getBackupId(),
                                                      metadataBlockNum,
                                                      fileStat.getFile(),
                                                      () -> {
                                                          try {
                                                              return manifest.getSourceBlockManifest()
                                                                      .getSourceBlock(metadataBlockNum);
                                                          } catch (IOException e1) {
                                                              log.warn("Problem getting metadata for {}, {}",
                                                                       fileStat,
                                                                       e1);
                                                          }
                                                          return null;
                                                      });
        } catch (Exception e) {
            log.warn("Problem getting metadata for {}, {}", fileStat, e);
        }
        return false;
    }

    /**
     * True means the file is unchanged and its content need not be read. A last version marked
     * deleted, or a change of file type, is never skipped. A directory with the same type is
     * always skipped. A file is skipped only when both modified time and length match. For
     * example, equal times but 100 vs 120 bytes is not skipped.
     */
    private boolean shouldSkipFile(FileStat fileStat, Version version) {
        if (!version.isDeleted()) {
            if (fileStat.getFileType() != version.getFileType()) {
                return false;
            }
            if (fileStat.isDirectory()) {
                return true;
            }
            if (fileStat.lastModified() == version.getSourceLastModified()
                && fileStat.length() == version.getSourceLength()) {
                return true;
            }
        }
        return false;
    }

    private void processTodo(BackupFileTodoSet todoSet, FileTodo fileTodo) throws SkipFileTodoException, IOException {
        throttlerInstance.throttle();
        fileTodo.setBackupSetId(todoSet.getBackupSetId());
        FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
        BackupFile backupFile = fileTodoIndex.getBackupFile();
        boolean skipped = false;
        boolean removeInProgressTodo = false;
        boolean saved = false;
        int retryCount = 0;
        boolean retry;
        do {
            retry = false;
            try {
                if (!roots.hasRootOnDisk(backupFile.getPath())) {
                    log.debug("Skipping file with no root on disk. file={} roots={}", fileTodoIndex, roots);
                    throw new SkipFileTodoException();
                }
                loadFileTodo(todoSet, fileTodo);
                // Resource files are excluded because they are added as children of their file in
                // addResourceFileTodos.
                if ((fileTodoIndex.isStateSave() || fileTodoIndex.isStateRefresh()) && !backupFile.isResourceFile()) {
                    addParentFileTodoIfNecessary(todoSet, backupFile, true);
                }

                FileStat fileStat = fileTodo.getFileStat();
                statsMgr.setAnalyzingFileTodo(todoSet.getBackupSetId(), fileTodo);
                target.gatherRate();
                if (fileTodoIndex.isStateRemoved()) {
                    removeFile(fileTodo);
                } else if (fileTodoIndex.isStateDeleted()) {
                    if (fileStat.exists()) {
                        // The file at this path has a different FileId, so the recorded id is
                        // deleted anyway. It is skipped only when the same id still exists under
                        // the exact recorded name.
                        if (!backupFile.getFileId().equals(FileId.getFileId(fileStat.getSafePath()))) {
                            log.trace("Deleting legacy fileId {}", fileTodoIndex);
                        } else if (FileUtility.existsWithExactName(fileStat.getFile())) {
                            log.debug("Delete indicated but file *does* exists...skipping {}", fileTodoIndex);
                            throw new SkipFileTodoException();
                        }
                    } else if (!roots.hasRootOnDisk(backupFile.getPath())) {
                        log.debug("Delete indicated but file doesn't exist because there is NO root path...skipping {}",
                                  fileTodoIndex);
                        throw new SkipFileTodoException();
                    }
                    deleteFile(fileTodo);
                } else // save or refresh
                {
                    if (!fileStat.exists()) {
                        log.debug("Save indicated but file no longer exists...skipping {}", fileTodoIndex);
                        throw new SkipFileTodoException();
                    } else if (target.isHosted()) {
                        boolean excludedForHost = target.getBackupManager()
                                .getBackupSetsManager()
                                .isExcludedForHost(todoSet.getBackupSetId(), backupFile.getPath());
                        if (excludedForHost) {
                            log.debug("Excluded for host destinations...skipping {}", fileTodoIndex);
                            throw new SkipFileTodoException();
                        }
                    }
                    saveFile(todoSet, fileTodo, new Version(ut.getNextTimestamp(), fileStat));
                    saved = true;
                }
                fileTodo.doneAnalyzing();
            } catch (InterruptedException e) {
                log.info("Interrupted... {}", fileTodo);
                removeInProgressTodo = false;
            } catch (SkipFileTodoException e) {
                skipped = true;
                removeInProgressTodo = true;
            } catch (AccessDeniedException e) {
                log.warn("Access denied to file {}", e.getFile());
                removeInProgressTodo = false;
            } catch (Throwable e) {
                try {
                    removeInProgressTodo = handleException(todoSet, fileTodo, e, true);
                } catch (RetryWithVSSFileTodoException re) {
                    if (retryCount == 0) {
                        log.info("Retrying...{}", fileTodo);
                        ++retryCount;
                        retry = true;
                    }
                }
            } finally {
                if (removeInProgressTodo) {
                    todoSet.removeInProgressFileTodo(fileTodo);
                    sendProgress(todoSet.getBackupSetId());
                }
            }
        } while (retry);

        if (saved && backupFile.isFile() && !fileTodo.isMetadataOnly()) {
            addResourceFileTodos(todoSet, backupFile);
        }
        // Rethrown after the loop so a caller walking up parents can cache this parent as
        // excluded.
        if (skipped) {
            throw new SkipFileTodoException();
        }
    }

    private void loadFileTodo(BackupFileTodoSet todoSet, FileTodo fileTodo) throws SkipFileTodoException, IOException {
        FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
        FileId fileId = fileTodoIndex.getFileId();
        BackupFile backupFile = fileTodoIndex.getBackupFile();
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
            throw new SkipFileTodoException();
        } else if (lastVersion != null) {
            fileTodo.setLastVersion(lastVersion);
        }
        File file = backupFile.getSourceFile(fileTodoIndex.getSourceLength());
        FileStat fileStat = fileTodo.getFileStat();
        // if vss enabled, check for open file
        if (SystemProperties.isOs(Os.Windows)
            && !backupFile.isDirectory()
            && ((BackupSetConfig) bm.getConfig().backupSets.get(todoSet.getBackupSetId())).backupOpenFiles.getValue()
                    .booleanValue()
            && env.isFixedDrive(backupFile.getSourcePath())) {
            IVolumeShadowSet vss = env.getVss();
            if (vss != null) {
                // A snapshot taken before the file's last modification would hold stale content.
                // For example, a snapshot timestamp of T and a file modified at T+1 forces a close
                // and reopen. env must already exist here; it is created in backupStarted.
                if (fileTodoIndex.getSourceLastMod() > vss.getTimestamp()) {
                    log.debug("VolumeShadowService is STALE, re-opening. {}", fileTodo);
                    env.closeVSS();
                    env.openVSS();
                }
                vss = env.getVss();
                if (vss != null) {
                    VolumeShadowFile vsFile = vss.getVolumeShadowFile(file);
                    if (vsFile != null) {
                        // use shadow version of file
                        file = vsFile;
                        backupFile.setSourceFile(file);
                        // clear any cached file state
                        fileStat = null;
                    }
                }
            }
        }
        // Now that we've checked for a VSS file, grab state.
        if (fileStat == null) {
            fileStat = FileStat.getFileStat(file, backupFile.getFileType());
            fileTodo.setFileStat(fileStat);
        }
        if (lastVersion != null) {
            // Content is unchanged but metadata differs, so only the metadata is saved.
            if (fileTodoIndex.isStateSave() && shouldSkipFile(fileStat, lastVersion)) {
                if (!hasMetadataChanged(manifests.get(), backupFile, fileStat)) {
                    log.trace("Analyze: Last Version is current...skipping. {}", fileTodoIndex);
                    throw new SkipFileTodoException();
                }
                fileTodo.setMetadataOnly(true);
            } else if (fileTodoIndex.isStateDeleted() && lastVersion.isDeleted()) {
                log.trace("Analyze: Last Version is already deleted...skipping. {}", fileTodoIndex);
                throw new SkipFileTodoException();
            }
        }
        boolean excludedFromBackup = metadataUtility.getHandler().isExcluded(fileStat);
        if (excludedFromBackup) {
            log.debug("Analyze: File flagged as exclude from backup...skipping. {}", fileTodo);
            throw new SkipFileTodoException();
        }
        fileTodo.setStartTime(System.currentTimeMillis());
    }

    private void addParentFileTodoIfNecessary(BackupFileTodoSet todoSet, BackupFile backupFile, boolean direct)
            throws SkipFileTodoException {
        try {
            FileId parentFileId = backupFile.getParentFileId();
            Boolean excluded = parentCache.get(parentFileId);
            if (excluded == null) {
                excluded = Boolean.FALSE;
                File parent = backupFile.getSourceFile().getParentFile();
                if (parent != null) {
                    FileId parentParentFileId = FileId.getParentFileId(parent);
                    FileStat fileStat = FileStat.getFileStat(parent);
                    // handle parent symlinks - treat as directories!
                    if (fileStat.isSymlink() && !backupFile.isResourceFile()) {
                        log.info("Treating parent symlink as a directory - parent={}, child backupFile={}",
                                 parent,
                                 backupFile);
                        fileStat = FileStat.getFileStat(parent, (byte) 1);
                    }
                    BackupFile parentBackupFile = new BackupFile(backupFile.getParentFileId(),
                                                                 parentParentFileId,
                                                                 fileStat);
                    if (!fileStat.exists()) {
                        log.warn(
                                "Parent file not found! Skipping parent={}, backupFile={}, direct={}",
                                parent,
                                backupFile,
                                direct);
                        return;
                    }
                    boolean excludedFromBackup = metadataUtility.getHandler().isExcluded(fileStat);
                    if (excludedFromBackup) {
                        log.debug("addParent: File flagged as exclude from backup...skipping - {}",
                                  parentBackupFile);
                        excluded = true;
                    }
                    try {
                        // we must add to file todo set directly since it's a child and already active
                        if (!excluded) {
                            boolean added;
                            if (direct) {
                                added = addFileDirectly(todoSet, parentBackupFile, fileStat);
                            } else {
                                added = addFile(todoSet, parentBackupFile, fileStat, false, MetadataConfig.SKIP_ALL);
                            }
                            // A parent that already has a current version is not queued, so the
                            // walk continues upward. When a parent is queued, its own processing
                            // will handle its ancestors.
                            if (!added) {
                                log.trace(
                                        "Parent was not added as a todo so checking parentBackupFile={}",
                                        parentBackupFile);
                                addParentFileTodoIfNecessary(todoSet, parentBackupFile, direct);
                            }
                        }
                    } catch (SkipFileTodoException e) {
                        excluded = true;
                    }
                }
                parentCache.put(parentFileId, excluded);
            }
            if (excluded) {
                if (log.isTraceEnabled()) {
                    log.trace("addParent: Parent cached as exclude from backup...skipping - {}", backupFile);
                }
                throw new SkipFileTodoException();
            }
        } catch (IOException e) {
            DebugException d = new DebugException(formatException("Problem adding parent todo - "
                                                                  + backupFile
                                                                  + ", "
                                                                  + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Add any metadata resource files as children of this backup file.
     */
    private void addResourceFileTodos(BackupFileTodoSet todoSet, BackupFile backupFile) throws SkipFileTodoException {
        File sourceFile = backupFile.getSourceFile();
        File[] resourceFiles = metadataUtility.getHandler().getResourceFiles(sourceFile);
        if (resourceFiles != null && resourceFiles.length > 0) {
            for (File rsrcFile : resourceFiles) {
                try {
                    FileId rsrcFileId = FileId.getFileId(rsrcFile);
                    FileStat fileStat = FileStat.getFileStat(rsrcFile);
                    BackupFile rsrcBackupFile = new BackupFile(rsrcFileId, // this file's id
                                                               backupFile.getFileId(), // parent id
                                                               fileStat);
                    addFileDirectly(todoSet, rsrcBackupFile, fileStat);
                } catch (IOException e) {
                    DebugException d =
                            new DebugException(formatException("Problem adding resource todo - "
                                                               + backupFile
                                                               + ", rsrcFile="
                                                               + rsrcFile
                                                               + ", "
                                                               + e), e);
                    log.warn(d.getMessage(), d);
                }
            }
        }
    }

    private boolean handleException(BackupFileTodoSet todoSet,
                                    FileTodo fileTodo,
                                    Throwable e,
                                    boolean todoWorker) throws RetryWithVSSFileTodoException {
        if (e instanceof QueueNotRunning || e instanceof SharedMemory.SharedMemoryClosedException) {
            log.debug("BackupQueue: Caught {}: {} - Skip! {}", e.getClass().getSimpleName(), e, fileTodo);
            target.stopBackup(BackupStopCode.NORMAL);
            return false;
        } else if (e instanceof DebugRuntimeException) {
            String msg = formatException("Caught DebugRuntimeException: Stopping backup queue! " + e + ", " + fileTodo);
            target.logAndClose(msg, e);
            target.stop(BackupStopCode.DISCONNECT);
            return false;
        }
        BackupFile backupFile = fileTodo.getBackupFile();
        boolean retry = false;
        if (e instanceof DataFileIOException) {
            if (!target.isClosing()) {
                String msg = formatException("Caught DataFileIOException. Closing session! " + fileTodo + ", " + e);
                if (e instanceof DataFileClosedException) {
                    log.info(msg);
                } else {
                    log.warn(msg, new DebugException(msg, e));
                }
                target.closeSession();
                target.stop(BackupStopCode.NONE);
            }
        } else if (e instanceof OutOfMemoryError) {
            bm.sendEvent(new OutOfMemoryEvent(this,
                                              (OutOfMemoryError) e,
                                              "OutOfMemoryError in BackupQueue! " + fileTodo));
        } else if (e instanceof MessageException) {
            if (!target.isClosing()) {
                log.info("Caught MessageException. Closing session! {}, {}", fileTodo, e);
                target.closeSession();
                target.stop(BackupStopCode.DISCONNECT);
            }
            return false;
        } else if (e instanceof FileNotFoundException) {
            if (backupFile != null) {
                File srcFile = backupFile.getSourceFile();
                if (srcFile instanceof VolumeShadowFile) {
                    log.warn("FileNotFoundException for VolumeShadowFile.  Closing VSS and retrying. {}",
                             fileTodo,
                             target);
                    env.closeVSS();
                    retry = true;
                } else if (todoWorker) {
                    if (srcFile.exists()) {
                        if (useVSS(todoSet, backupFile, e)) {
                            throw new RetryWithVSSFileTodoException();
                        } else {
                            log.warn("Caught {}. Skip and retry later! {}, {}",
                                     e.getClass().getSimpleName(),
                                     fileTodo,
                                     e,
                                     target);
                            retry = true;
                        }
                    }
                }
            }
            if (!retry) {
                log.warn("Caught FileNotFoundException. Skipping! {}, {}", fileTodo, e);
            }
        } else if (e instanceof IOException) {
            retry = true;
            if (!target.getManifestMgr().isInitializedWithoutConfirming()) {
                log.warn("Manifest is NO LONGER INITIALIZED! Closing session and stopping backup. {}",
                         fileTodo,
                         target);
                target.closeSession();
                target.stop(BackupStopCode.NONE);
            } else if (todoWorker) {
                if (useVSS(todoSet, backupFile, e)) {
                    throw new RetryWithVSSFileTodoException();
                } else {
                    log.warn("Caught {}. Skip and retry later! {}, {}",
                             e.getClass().getSimpleName(),
                             fileTodo,
                             e,
                             target);
                }
            }
        } else {
            String msg = formatException("Problem: " + e + ", Skipping and removing! " + fileTodo);
            log.warn(msg, new DebugException(msg, e));
        }
        // retry when still running on todo-worker thread (not task-worker thread) for certain exceptions where it
        // might be a temporary problem:
        // (e.g. locked file, permissions change, removable drive not attached, etc)
        if (todoWorker && retry && backupFile != null) {
            // The set holds Files, so a file that fails repeatedly is counted once in the retry
            // stats.
            boolean added = retrySet.add(backupFile.getSourceFile());
            if (added) {
                statsMgr.adjustNumRetries(todoSet.getBackupSetId(), 1);
            }
            return false; // keep in todoset but not running
        }
        return true; // remove from todoset (won't retry again)
    }

    /**
     * Returns true only when this call has just opened VSS, which makes processTodo retry the file
     * once. If a snapshot is already open, a locked file is not retried again. This stops the same
     * file from looping.
     */
    private boolean useVSS(BackupFileTodoSet todoSet, BackupFile backupFile, Throwable e) {
        if (!SystemProperties.isOs(Os.Windows)) // Windows only
        {
            return false;
        } else if (backupFile == null) { // safety check
            log.debug("SKIP VSS - backupFile is null");
            return false;
        } else if (!((BackupSetConfig) bm.getConfig().backupSets.get(todoSet.getBackupSetId())).backupOpenFiles.getValue()
                .booleanValue()) // not enabled
        {
            log.debug("SKIP VSS - not enabled (backupOpenFiles==false)");
            return false;
        } else if (!env.isFixedDrive(backupFile.getSourcePath())) // not a fixed drive
        {
            log.debug("SKIP VSS - not fixed drive (backupFile.sourcePath={})", backupFile.getSourcePath());
            return false;
        } else if (!FileUtility.isLockedException(backupFile.getSourceFile(), e)
                   && !FileUtility.isLocked(backupFile.getSourceFile())) // not locked
        {
            log.debug("SKIP VSS - not locked (backupFile.sourceFile={})", backupFile.getSourceFile());
            return false;
        } else if (env.getVss() != null) {
            log.warn("SKIP VSS - File was locked but VSS already open! {}", backupFile);
            return false;
        }
        boolean opened = env.openVSS();
        if (!opened) {
            log.warn("SKIP VSS - Failed to open VSS! {}", backupFile);
        }
        return opened;
    }

    private void saveFile(BackupFileTodoSet todoSet, FileTodo fileTodo, Version newVersion) throws Exception {
        BackupFile backupFile = fileTodo.getBackupFile();
        FileVersion fileVersion = new FileVersion(backupFile, newVersion);
        BackupCiphers.CipherCode encryptionCode = bm.getFileCipherCode();
        ICipherPair cipher = bm.getBackupCiphers().getCipherPair(encryptionCode);
        SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, cipher);
        SaveControl saveControl = new SaveControl(fileTodo, statsMgr.getStats());
        IBackupRule rule = BackupRuleFactory.getRuleByFileTodo(fileTodo);
        BackupHandler handler = new BackupHandler(env, todoSet.getBackupSetId(), saveControl, fileEntryVersion, rule);
        // track current handler so we can interrupt if needed
        todoBackupHandler = handler;
        // process next "todo" file - read, compute deltas, compress and encrypt its source blocks
        BackupHandler.SaveResult result = handler.executeSave(saveControl);
        // check one more time that the queue is still running
        saveControl.check();
        addTask(new SaveTask(handler, fileTodo, fileVersion, result.versionData, result.deltaStats));
    }

    private void removeFile(FileTodo fileTodo) {
        BackupFile backupFile = fileTodo.getBackupFile();
        // Don't set deletion time. It's not deleted on source system. We're just removing it from ourselves.
        addTask(new RemoveTask(fileTodo));
        log.debug("{} Removed: {} {}",
                  target.getTargetId(),
                  backupFile.getFileId(),
                  backupFile.getSourcePath());
    }

    private void deleteFile(FileTodo fileTodo) {
        Version version = fileTodo.getLastVersion();
        version.deleted(ut.getNextTimestamp());
        BackupFile backupFile = fileTodo.getBackupFile();
        assert fileTodo.getLastVersion().isDeleted();
        addTask(new DeleteTask(fileTodo));
        log.debug("{} Deleted: {} {}",
                  target.getTargetId(),
                  backupFile.getFileId(),
                  backupFile.getSourcePath());
    }

    public void addNewBlock(BackupHandler backupHandler,
                            FileTodo fileTodo,
                            ByteBuffer data,
                            SourceBlock sourceBlock,
                            boolean specialData) throws IOException {
        int numSourceBytes = sourceBlock.getSourceLength();

        // update stats
        if (!specialData) {
            statsMgr.addBackupData(fileTodo, numSourceBytes);
        }

        // add backupdata task for file
        int outputLen = data.remaining();
        BackupEnv env = this.env;
        if (env != null) {
            SharedMemoryBuffer sharedMem = this.env.getTodoSharedMemoryForBackupData(outputLen);
            ByteBuffer output = sharedMem.getBuffer();
            output.put(data);
            // reset() moves the position back to the buffer's mark. The buffer must therefore
            // carry a mark set before the put, or reset() throws InvalidMarkException. The task
            // then reads from the start of the copied bytes.
            output.reset();

            addTask(new BackupDataTask(backupHandler, fileTodo, sharedMem, sourceBlock, specialData));
        }
    }

    /**
     * Wakes the task worker if it is waiting in removeNextTask.
     */
    private void addTask(Task task) {
        synchronized (tasks) {
            tasks.add(task);
            tasks.notify();
        }
    }

    /**
     * Returns null after waiting up to 5 s with nothing queued. This lets the task worker loop
     * recheck running and completion instead of blocking forever. Interrupts are cleared and
     * treated like a timeout.
     */
    private Task removeNextTask() {
        synchronized (tasks) {
            if (tasks.size() > 0) {
                // Passes the notification on to any other thread waiting on tasks.
                tasks.notify();
                return tasks.removeFirst();
            } else {
                try {
                    Stopwatch st = new Stopwatch();
                    tasks.wait(5000);
                    log.trace("removeNextTask...waited(ms): {}, {}", st.stop(), tasks);
                } catch (InterruptedException e) {
                    Thread.interrupted(); // clear interrupted state
                }
                return null;
            }
        }
    }

    private void processTask(BackupFileTodoSet todoSet, Task task) throws IOException {
        boolean removeInProgressTodo = false;
        FileTodo todo = task.getFileTodo();
        try {
            statsMgr.setSendingFileTodo(todoSet.getBackupSetId(), todo);
            target.gatherRate();
            if (task instanceof BackupDataTask) {
                BackupDataTask dataTask = (BackupDataTask) task;
                BackupHandler backupHandler = dataTask.getBackupHandler();
                backupHandler.processBackupDataTask(dataTask);
            } else {
                ClientManifest2 manifest = manifests.get();
                if (task instanceof RemoveTask) {
                    log.trace("Removing... {}", task);
                    long timestamp = System.currentTimeMillis();
                    FileId fileId = todo.getFileTodoIndex().getFileId();
                    manifest.removeBackupFile(fileId, timestamp, true);
                    target.sendMessage(new RemoveBackupFileMessage(fileId, timestamp));
                    target.sendEvent(new FileRemoveDoneEvent(target, todo.getBackupFile()));
                } else if (task instanceof FileVersionTask) {
                    FileVersionTask fvTask = (FileVersionTask) task;
                    boolean sendEvent = true;
                    DeltaBlockStats deltaStats = null;
                    FileVersion fileVersion = fvTask.getFileVersion();
                    BackupCiphers.CipherCode encryptionCode = bm.getFileCipherCode();
                    ICipherPair cipher = bm.getBackupCiphers().getCipherPair(encryptionCode);
                    SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, cipher);
                    if (task instanceof SaveTask) {
                        SaveTask st = (SaveTask) task;
                        log.trace("Saving... {}", st);
                        VersionData versionData = st.getVersionData();

                        FileTodo fileTodo = st.getFileTodo();
                        Version lastVersion = fileTodo.getLastVersion();
                        boolean ok = true;
                        // A full directory save is dropped when the directory is already recorded.
                        // No FileBackupDoneEvent is sent then. Metadata-only directory saves
                        // always go through.
                        if (fileVersion.isDirectory() && !fileTodo.isMetadataOnly()) {
                            if (existsAsDirectory(lastVersion, manifest, fileVersion.getFileId())) {
                                log.trace("FMF Directory entry already exists...skipping! {}, {}",
                                          todo,
                                          this);
                                ok = false;
                                sendEvent = false;
                            }
                        }

                        if (ok) {
                            manifest.saveBackupFile(fileEntryVersion, versionData, target.getKeepBlockState());
                            target.sendMessage(new SaveBackupFileMessage(fileEntryVersion, versionData));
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
                } else {
                    throw new Exception(formatException("Unexpected task type! " + task));
                }
                todo.doneSending();
                removeInProgressTodo = true;
            }
        } catch (Throwable e) {
            try {
                removeInProgressTodo = handleException(todoSet, task.getFileTodo(), e, false);
            } catch (RetryWithVSSFileTodoException re) {
                // ignore
            }
        } finally {
            if (removeInProgressTodo) {
                todoSet.removeInProgressFileTodo(todo);
                boolean removedRetry = retrySet.remove(todo);
                if (removedRetry) {
                    statsMgr.adjustNumRetries(todoSet.getBackupSetId(), -1);
                }
                sendProgress(todoSet.getBackupSetId());
            }
        }
    }

    /**
     * A known last version decides the result. The manifest is consulted only when there is none.
     */
    private boolean existsAsDirectory(Version lastVersion, ClientManifest2 manifest, FileId fileId)
            throws IOException {
        // first see if we have a "lastVersion"
        if (lastVersion != null) {
            boolean directoryAndExists = lastVersion.isDirectory() && !lastVersion.isDeleted();
            return directoryAndExists;
        }
        // now see if the file already exists as a directory in the manifest
        SecureFileVersion sfv = manifest.getFileManifest().getSecureBackupFileVersion(fileId);
        if (sfv != null && sfv.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * Special data is left out of the stats and the manifest-size update. Any failure storing the
     * size is logged and the data is still sent.
     */
    public void sendBackupData(FileTodo fileTodo,
                               int numActualBytes,
                               int numSourceBytes,
                               BackupData backupData,
                               boolean specialData) throws MessageException {
        if (!specialData) {
            statsMgr.sendBackupData(fileTodo, numActualBytes, numSourceBytes);

            try {
                BackupClientProperties props = target.getManifestMgr().getPropertiesWithoutInitializing();
                if (props != null) {
                    props.setRemoteManifestSize(statsMgr.getStats().getRemoteManifestSize());
                    props.storePeriodically();
                }
            } catch (Exception e) {
                log.warn("Problem setting remote manifest size! {}", e);
            }
        }
        target.sendMessage(new SaveBackupDataMessage(backupData));
        sendProgress(fileTodo.getBackupSetId());
    }

    public void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
        statsMgr.addExistingBlock(fileTodo, numSourceBytes);
        sendProgress(fileTodo.getBackupSetId());
    }

    /**
     * Closing the in-flight handler lets a blocked save end before the queued tasks are cleared.
     */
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

    private class RetrySet {

        private final Set<File> files = new TreeSet<>();

        public synchronized boolean add(File file) {
            return files.add(file);
        }

        public synchronized boolean remove(FileTodo todo) {
            if (files.size() > 0) {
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
            return new ArrayList<>(files);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("BackupQueue[");
        sb.append(target.getIdPair());
        sb.append(", running=").append(Bool.toChar(running));
        sb.append(", #tasks=").append(tasks.size());
        sb.append(", sets=").append(getBackupFileTodoSets());
        sb.append(", env=").append(env);
        sb.append(", ").append(todoWorker);
        sb.append(", ").append(taskWorker);
        sb.append("]");
        return sb.toString();
    }

    private class TodoWorker extends AWorker {

        private BackupFileTodoSet currentTodoSet;
        private FileTodoIndex todoIndex;

        public TodoWorker() {
            super("BQTodoWkr-" + target.getTargetId());
        }

        public void start(BackupFileTodoSet currentTodoSet) {
            log.info("TodoWorker.start: currentTodoSet={}", currentTodoSet);
            this.currentTodoSet = currentTodoSet;
            super.start();
        }

        @Override
        public void stop() {
            log.info("TodoWorker.stop: currentTodoSet={}", currentTodoSet);
            super.stop();
        }

        public void interrupt() {
            super.interrupt();
        }

        protected void initialize() throws Exception {
            super.initialize();
            todoIndex = null;
            backupStarted(currentTodoSet);
        }

        protected void doWork() throws IOException {
            todoIndex = currentTodoSet.getNextFileTodo(todoIndex);
            if (todoIndex != null) {
                try {
                    processTodo(currentTodoSet, new FileTodo(todoIndex));
                } catch (SkipFileTodoException e) { // ignore
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("No file todos");
                }
                taskWorker.wakeup();
            }
        }

        protected boolean handleException(Throwable e) {
            handleWorkerException(this, currentTodoSet, e);
            return false;
        }

        public void wakeup() {
            BackupFileTodoSet set = currentTodoSet;
            if (set != null) {
                set.wakeup();
            }
        }

        protected void finish() {
            log.info("TodoWorker.finishing... currentTodoSet={}", currentTodoSet);
            // Thread.interrupted() also clears the flag before the rest of the shutdown runs.
            if (Thread.interrupted()) {
                log.info("TodoWorker.finishing... was interrupted.");
            }
            todoIndex = null;
            Stopwatch st = new Stopwatch();
            super.finish();
            backupStopped(currentTodoSet);
            taskWorker.wakeup();
            log.info("TodoWorker.finished. time(ms)={}, currentTodoSet={}", st.stop(), currentTodoSet);
        }
    }

    /**
     * After each task, and at most every 5 s when idle, it checks whether the backup is done and
     * completes it.
     */
    private class TaskWorker extends AWorker {

        private BackupFileTodoSet currentTodoSet;

        public TaskWorker() {
            super("BQTaskWrk-" + target.getTargetId());
        }

        public void start(BackupFileTodoSet currentTodoSet) {
            log.info("TaskWorker.start: currentTodoSet={}", currentTodoSet);
            this.currentTodoSet = currentTodoSet;
            super.start();
        }

        @Override
        public void stop() {
            log.info("TaskWorker.stop: currentTodoSet={}", currentTodoSet);
            super.stop();
        }

        protected void doWork() throws Exception {
            {
                Task task = removeNextTask();
                if (task != null) {
                    processTask(currentTodoSet, task);
                }

                if (!super.isRunning()) {
                    log.trace("TaskWorker is no longer running...returning");
                    return;
                }
                if (isBackupDone(currentTodoSet)) {
                    backupCompleted(currentTodoSet);
                }
            }
        }

        protected boolean handleException(Throwable e) {
            handleWorkerException(this, currentTodoSet, e);
            return false;
        }

        public void wakeup() {
            synchronized (tasks) {
                tasks.notify();
            }
        }

        /**
         * notifyAll on the target wakes startBackup waiting in waitToStopWhileStarting.
         */
        public void finish() {
            log.info("TaskWorker.finishing... currentTodoSet={}", currentTodoSet);
            super.finish();
            clearTasks();
            manifests.close();
            synchronized (target) {
                target.notifyAll();
            }
            log.info("TaskWorker.finished. currentTodoSet={}", currentTodoSet);
        }
    }

    private void handleWorkerException(AWorker worker, BackupFileTodoSet todoSet, Throwable e) {
        if (e instanceof OutOfMemoryError) {
            bm.sendEvent(new OutOfMemoryEvent(this,
                                              (OutOfMemoryError) e,
                                              "OutOfMemoryError in BackupQueue worker=" + worker));
        }
        String msg = formatException("Caught unexpected exception...closing session! - worker=" + worker + ", " + e);
        log.warn(msg, new DebugException(msg, e));
        todoSet.close();
        target.closeSession();
    }

    private void backupStarted(BackupFileTodoSet todoSet) {
        synchronized (target) {
            if (!target.isBackingUp()) {
                todoSet.backupStarted();
                parentCache.clear();
                clearRetries(todoSet.getBackupSetId());
                try {
                    // reset the new block number counter at the start of the backup
                    manifests.get().getSourceBlockManifest().resetNewBlockNumber();
                } catch (IOException e) {
                    DebugException d =
                            new DebugException(formatException("Problem resetting new block number "
                                                               + "at start of backup! "
                                                               + e), e);
                    log.warn(d.getMessage(), d);
                }
                statsMgr.startBackupRun(todoSet.getBackupSetId());
                lastCompletionRatio = 0;
                lastSendProgressTimestamp = System.currentTimeMillis();
                lastSendToAuthorityTimestamp = System.currentTimeMillis();
                target.backupStarted(todoSet.getBackupSetId());
                env = new BackupEnv(target, target.getManifestMgr());
            }
        }
    }

    private void backupStopped(BackupFileTodoSet todoSet) {
        todoSet.backupStopped();
        synchronized (target) {
            if (target.isBackingUp()) {
                statsMgr.stopBackupRun(todoSet.getBackupSetId());
                target.backupStopped(todoSet.getBackupSetId(), stopReasonCode);
            }
            target.notifyAll();
        }
        parentCache.clear();
        manifests.close();
        closeHandlers();
        closeEnv();
        log.info("== BackupQueue's BackupWorker stopped.");
        SystemProperties.gc("End of backup", Level.INFO);
    }

    /**
     * Reports the run as stopped with NONE, then asks the target to stop the backup normally.
     */
    private void backupCompleted(BackupFileTodoSet todoSet) {
        synchronized (target) {
            if (target.isBackingUp()) {
                statsMgr.stopBackupRun(todoSet.getBackupSetId());
                target.backupStopped(todoSet.getBackupSetId(), BackupStopCode.NONE);
            }
            target.stopBackup(BackupStopCode.NORMAL);
        }
    }

    /**
     * Called from both workers. Hosted targets send at most every 5 minutes. Otherwise sends are
     * at least 1 s apart and happen after 60 s, or when the completion ratio grew by more than
     * 0.01. For example, 0.40 to 0.415 after 2 s sends, while 0.40 to 0.405 after 30 s does not.
     * The authority flag rides along once 15 minutes (900,000 ms) have passed, and its timestamp
     * moves only when a send happens.
     */
    private void sendProgress(Long backupSetId) {
        long now = System.currentTimeMillis();
        boolean sendToAuthority =
                ((now - lastSendToAuthorityTimestamp) >= (15 * 60 * 1000L));
        long sinceLast = (now - lastSendProgressTimestamp);
        if (target.isHosted()) {
            long delay = (5 * 60 * 1000L);
            if (sinceLast >= delay) {
                lastSendProgressTimestamp = now;
                target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);
                if (sendToAuthority) {
                    lastSendToAuthorityTimestamp = now;
                }
            }
        } else {
            if (sinceLast >= 1000) {
                BackupClientStats stats = statsMgr.getStats();
                double completionRatio = stats.getFileTodoStats(backupSetId).getCompletionRatio(true);
                if (sinceLast >= (60 * 1000L)
                    || (completionRatio - lastCompletionRatio) > 0.01) {
                    lastSendProgressTimestamp = now;
                    target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);
                    lastCompletionRatio = completionRatio;
                    if (sendToAuthority) {
                        lastSendToAuthorityTimestamp = now;
                    }
                }
            }
        }
    }

    /**
     * Save block control.
     */
    public final class SaveControl implements IDeltaBlocksContext {

        private final FileTodo fileTodo;
        private final Duration readDuration;
        private final Duration deltaDuration;
        private final Duration compressDuration;
        private final Duration encryptDuration;

        public SaveControl(FileTodo fileTodo, BackupClientStats stats) {
            this.fileTodo = fileTodo;
            this.readDuration = stats.getReadDuration();
            this.deltaDuration = stats.getDeltaDuration();
            this.compressDuration = stats.getCompressDuration();
            this.encryptDuration = stats.getEncryptDuration();
        }

        public final Object getData() {
            return fileTodo;
        }

        public final void check() throws ControlException {
            if (!BackupQueue.this.isRunning()) {
                throw new QueueNotRunning("BackupQueue not running when processing blocks! " + this);
            }
            throttlerInstance.throttle();
        }

        public final Duration getReadDuration() {
            return readDuration;
        }

        public final Duration getDeltaDuration() {
            return deltaDuration;
        }

        public final Duration getCompressDuration() {
            return compressDuration;
        }

        public final Duration getEncryptDuration() {
            return encryptDuration;
        }
    }

    private class RetryWithVSSFileTodoException extends Exception {

        private static final long serialVersionUID = -2570235801717670095L;

        public RetryWithVSSFileTodoException() {
        }
    }

    private class SkipFileTodoException extends Exception {

        private static final long serialVersionUID = -2393085757207816816L;

        public SkipFileTodoException() {
        }
    }

    private String getLogSuffix() {
        return "; " + target;
    }

    private String formatException(String msg) {
        return "BQ:: " + msg + getLogSuffix();
    }

    /**
     * Holds whether children of a parent FileId are excluded, sized to 10000 entries. Cleared at
     * scan start, at backup start and stop, and by clearFileTodos.
     */
    private static final class ParentCache extends SizedMap<FileId, Boolean> {

        public ParentCache() {
            super(10000);
        }

        public final void clear() {
            super.clear();
        }
    }

    /**
     * Each thread gets its own manifest, reopened whenever it is closed. get() throws when the
     * manifest cannot be opened. close() affects only the calling thread's manifest.
     */
    private final class Manifests {

        private ThreadLocal<ClientManifest2> manifests = new ThreadLocal<>();

        private ClientManifest2 get() {
            ClientManifest2 manifest = manifests.get();
            if (manifest == null || !manifest.isOpen()) {
                manifest = ((ClientManifestManager) target.getManifestMgr()).openManifest();
                if (manifest == null) {// failed
                    throw new RuntimeException(formatException("Failed to open Manifest for thread="
                                                               + Thread.currentThread()));
                }
                manifests.set(manifest);
            }
            return manifest;
        }

        private void close() {
            ClientManifest2 manifest = manifests.get();
            if (manifest != null) {
                manifests.remove();
                ((ClientManifestManager) target.getManifestMgr()).closeManifest(manifest);
                ((ClientManifestManager) target.getManifestMgr()).closeFilesIfUnused();
            }
        }
    }
}
