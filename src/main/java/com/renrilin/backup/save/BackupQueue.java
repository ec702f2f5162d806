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
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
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
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Pair;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueTimestamp;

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
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;

public class BackupQueue {

    /**
     * Every message is prefixed with "BQ:: " and ends with the target's description from
     * getLogSuffix, which is the same shape formatException builds for exception text.
     */
    private final Logger log = LoggerFactory.getLogger(BackupQueue.class, () -> "BQ:: ", this::getLogSuffix);

    /**
     * waitToStopWhileStarting warns and dumps threads on every sixth failed wait; at five seconds
     * per wait that is roughly every thirty seconds of waiting.
     */
    private static final int WORKER_SHUTDOWN_WARN_COUNT = 6;
    private static final int WORKER_SHUTDOWN_WAIT_SECONDS = 5;
    /**
     * A read IOException whose message starts with one of these prefixes lets processTodo ask the
     * input factory for a next strategy with memory mapping allowed. Matching is by prefix only,
     * and a null message never matches.
     */
    private static final String[] MMAP_EXCEPTION_PREFIX_WHITELIST = {"The process cannot access the file because another process has locked"};

    private final BackupClientV1 target;
    private final BackupManager bm;
    private final IBackupMetadataUtility metadataUtility;
    private final BackupStatsManager statsMgr;

    private final HashMap<Long, BackupFileTodoSet> backupFileTodoSets = new HashMap<>();
    private final BackupFileTodoSet.Handler todoSetHandler;

    // TODO: use a blocking queue...
    private final LinkedList<Task> tasks = new LinkedList<>();
    private final RetrySet retrySet = new RetrySet();

    /**
     * Written only while holding target's monitor in startBackup and stopBackup; isRunning reads
     * it under the same monitor, so SaveControl.check sees stops made by other threads.
     */
    private boolean running;
    private BackupStopCode stopReasonCode = BackupStopCode.NONE;

    private boolean scanning;

    private final TodoWorker todoWorker;
    private final TaskWorker taskWorker;

    private BackupEnv env;
    private volatile BackupHandler todoBackupHandler;

    /**
     * Completion ratio at the last local progress send; sendProgress sends again early once the
     * ratio has grown by more than one percent since this value.
     */
    private double lastCompletionRatio;
    private long lastSendProgressTimestamp;
    private long lastSendToAuthorityTimestamp;

    /**
     * Maps a parent FileId to whether that parent is excluded, so addParentFileTodoIfNecessary can
     * skip re-checking a directory it already handled; cleared whenever a scan or backup run
     * starts or stops.
     */
    private final ParentCache parentCache = new ParentCache();
    private final Manifests manifests = new Manifests();
    private final IThrottlerInstance throttlerInstance;
    private final RootPaths roots;
    /**
     * Supplies the timestamps for new versions in processTodo and for deletion marks in
     * deleteFile.
     */
    private final UniqueTimestamp ut = new UniqueTimestamp();

    private final IShadowFileProvider vss;

    private final ThreadUtils threadUtils;

    private final FileUtilityService fileUtilityService;

    /**
     * When true, processTask adds the file's safe path to each SaveBackupFileMessage; otherwise
     * the message carries null for it.
     */
    private final AtomicBoolean sendUnencryptedPath = new AtomicBoolean(false);

    // Debug
    private volatile Task lastTask;

    /**
     * Uses a BackupMetadataUtility over the MetadataServices instance, then chains to the
     * constructors below, which add a stats manager built on the target's stats, a null env and
     * default thread and file utilities.
     */
    public BackupQueue(BackupClientV1 target, IShadowFileProvider vss) {
        this(target, new BackupMetadataUtility(MetadataServices.getInstance()), vss);
    }

    public BackupQueue(BackupClientV1 target, IBackupMetadataUtility metadataHandler, IShadowFileProvider vss) {
        this(target, metadataHandler, vss, new BackupStatsManager(target.getStats()), null);
    }

    public BackupQueue(BackupClientV1 target, IBackupMetadataUtility metadataHandler, IShadowFileProvider vss,
                       BackupStatsManager backupStatsManager, BackupEnv env) {
        this(target, metadataHandler, vss, backupStatsManager, env, new ThreadUtils(), new FileUtilityService());
    }

    /**
     * Takes the backup manager, roots and throttler from target; both workers are created here but
     * only started by startBackup, and metadataHandler must not be null.
     */
    public BackupQueue(BackupClientV1 target, IBackupMetadataUtility metadataHandler, IShadowFileProvider vss,
                       BackupStatsManager backupStatsManager, BackupEnv env, ThreadUtils threadUtils,
                       FileUtilityService fileUtilityService) {
        this.target = target;
        bm = target.getBackupManager();
        statsMgr = backupStatsManager;
        roots = bm.getRoots();
        todoWorker = new TodoWorker();
        taskWorker = new TaskWorker();
        throttlerInstance = target.getThrottlerInstance();
        this.metadataUtility = Objects.requireNonNull(metadataHandler);
        this.vss = vss;
        this.env = env;
        this.threadUtils = threadUtils;
        this.fileUtilityService = fileUtilityService;
        todoSetHandler = (backupSetId -> this.target.sendEvent(new ErrorRescanEvent(this.target, backupSetId)));
    }

    public void addBackupFileTodoSet(Long backupSetId, FileTodoSet anotherFileTodoSet) throws IOException {
        BackupFileTodoSet set = addBackupFileTodoSet(backupSetId);
        if (anotherFileTodoSet != null) {
            log.info("addBackupFileTodoSet backupSetId={}, toCopy={}", backupSetId, anotherFileTodoSet);
            // The new set must be registered first, because clearFileTodos looks it up by id and
            // would otherwise throw; clearing also drops the parent cache, all retries and every
            // queued task.
            clearFileTodos(backupSetId);
            set.copy(anotherFileTodoSet);
        }
    }

    private BackupFileTodoSet addBackupFileTodoSet(Long backupSetId) {
        String cachePath = target.getBackupManager().getConfig().cachePath.getValue();
        BackupFileTodoSet set = new BackupFileTodoSet(backupSetId, target.getTargetId(), cachePath, statsMgr,
                todoSetHandler);
        synchronized (backupFileTodoSets) {
            assert !backupFileTodoSets.containsKey(backupSetId);
            backupFileTodoSets.put(backupSetId, set);
        }
        return set;
    }

    /**
     * Unregisters under the map lock, then deletes the set outside it; an id with no set is
     * ignored.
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

    /**
     * Every public method that takes a backup set id goes through here, so an unregistered id ends
     * in a RuntimeException instead of a null set.
     */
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
     * Returns a copy so callers can iterate and close sets without holding the map lock.
     */
    private Collection<BackupFileTodoSet> getBackupFileTodoSets() {
        ArrayList<BackupFileTodoSet> list;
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
        for (BackupFileTodoSet todoSet : getBackupFileTodoSets()) {
            todoSet.close();
        }
    }

    public Collection<File> getRetryFiles() {
        return retrySet.getFiles();
    }

    /**
     * Clears the retry set for every backup set, while the stats manager is told to clear retries
     * only for the given id.
     */
    public void clearRetries(Long backupSetId) {
        retrySet.clear();
        this.statsMgr.clearRetries(backupSetId);
    }

    /**
     * Starts both workers on the registered set for this id while holding target's monitor; a
     * second call while running only logs.
     */
    public void startBackup(Long backupSetId) throws IOException {
        assert backupSetId != null;
        synchronized (target) {
            log.info("startBackup. backupSetId={}", backupSetId);
            if (!running) {
                BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
                // Loops until both workers report stopped from an earlier run; each pass stops
                // them again and waits, and only then marks running, resets the stop code, opens
                // the set and starts the workers.
                for (int i = 1; !running; i++) {
                    if (!todoWorker.isStopped() || !taskWorker.isStopped()) {
                        waitToStopWhileStarting(i);
                    } else {
                        running = true;
                        stopReasonCode = BackupStopCode.NONE;

                        todoSet.open();

                        todoWorker.start(todoSet);
                        taskWorker.start(todoSet);

                        log.debug("BackupQueue started for backupSetId={}...", backupSetId);

                    }
                }
            } else {
                log.debug("BackupQueue backup is already running. backupSetId={}", backupSetId);
            }
        }
    }

    /**
     * Called with target's monitor held; i counts the attempts, so with i = 6, 12, 18 the workers
     * that still run are reported with a warning and a thread dump.
     */
    private void waitToStopWhileStarting(final int i) {
        log.debug("BackupQueue worker not stopped...waiting, count={}", i);
        taskWorker.stop();
        todoWorker.stop();
        if (i % WORKER_SHUTDOWN_WARN_COUNT == 0) {
            if (!taskWorker.isStopped()) {
                DebugException d = new DebugException(
                        formatException("BackupQueue FAILED to start. TaskWorker didn't stop. Will keep waiting."));
                log.warn(d.getMessage(), d);
                LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
            }
            if (!todoWorker.isStopped()) {
                final DebugException d = new DebugException(
                        formatException("BackupQueue FAILED to start. TodoWorker didn't stop. Will keep waiting."));
                log.warn(d.getMessage(), d);
                LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
            }
        }
        try {
            // Object.wait releases target's monitor for up to five seconds; the task worker's
            // finish and backupStopped call notifyAll on target, which ends the wait early.
            target.wait(WORKER_SHUTDOWN_WAIT_SECONDS * 1000L);
        } catch (InterruptedException e) {
            // The interrupt is swallowed and startBackup's loop simply checks the workers again.
            Thread.interrupted();
        }
    }

    /**
     * Only the first call while running does the work. Workers are told to stop, then the current
     * handler and queued tasks are dropped, the method waits briefly for both workers, and the env
     * is closed last.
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
                waitForStop();
                // The env is closed after the wait, giving the workers time to stop using it
                // before it becomes null.
                closeEnv();

                log.debug("...BackupQueue stopped.");

            } else {
                log.debug("BackupQueue already stopped.");
            }
        }
    }

    public void setSendUnencryptedPath(boolean sendUnencryptedPath) {
        this.sendUnencryptedPath.set(sendUnencryptedPath);
    }

    /**
     * Polls every 25 ms while either worker still runs, giving up after about one second; it
     * returns even if a worker has not stopped.
     */
    private void waitForStop() {
        long start = System.currentTimeMillis();
        long waited = 0;
        while ((!taskWorker.isStopped() || !todoWorker.isStopped()) && (waited = Time.getNowInMillis() - start)
                < 1000) {
            threadUtils.sleep(25);
        }
        log.trace("...waited={}", waited);
    }

    /**
     * Reads the flag under target's monitor, matching the writes in startBackup and stopBackup.
     */
    public boolean isRunning() {
        boolean running;
        synchronized (target) {
            running = this.running;
        }
        return running;
    }

    public void clearFileTodos(Long backupSetId) {
        try {
            parentCache.clear();
            clearRetries(backupSetId);
            getBackupFileTodoSet(backupSetId).clear();
            clearTasks();
        } catch (IOException e) {
            DebugException d = new DebugException(
                    formatException("Problem in clearFileTodos() backupSetId=" + backupSetId + ", " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Closes the handler of each queued SaveTask before dropping the list; other task types are
     * dropped as they are.
     */
    private void clearTasks() {
        synchronized (tasks) {
            if (!tasks.isEmpty()) {
                log.debug("Clearing tasks - #tasks={}", tasks.size());
                for (Task task : tasks) {
                    if (task instanceof SaveTask) {
                        ((SaveTask)task).closeHandler();
                    }
                }
                tasks.clear();
            }
        }
    }

    /**
     * Opens the set and starts loading before setting the scanning flag, and clears the parent
     * cache so exclusion results from a previous scan are checked again.
     */
    public void scanStarted(Long backupSetId) throws IOException {
        log.info("scanStarted. backupSetId={}", backupSetId);
        BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
        todoSet.open();
        todoSet.startLoading();
        parentCache.clear();
        scanning = true;
        statsMgr.updateScan(backupSetId, true, 0, 0);
    }

    public void scanDone(Long backupSetId, int numFiles, long numBytes) {
        doneLoading(backupSetId);
        scanning = false;
        statsMgr.updateScan(backupSetId, false, numFiles, numBytes);

        boolean backupComplete = false;
        final int numFilesBackedUp = statsMgr.getStats().getNumFilesBackedUp();
        int numRemainingFilesToBackup = statsMgr.getStats().getFileTodoStats(backupSetId).getNumRemainingFilesToBackup();
        // Complete means at least one file was backed up and none remain; for example, 120 backed
        // up with 0 remaining is complete, while 0 backed up with 0 remaining is not.
        if (numFilesBackedUp > 0 && numRemainingFilesToBackup == 0) {
            backupComplete = true;
        }
        String debugDetails = log.isDebugEnabled() ? ", stats=" + statsMgr : "";
        log.info("scanDone. backupComplete={}, backupSetId={}, numFiles={}, numBytes={}{}", backupComplete,
                backupSetId, numFiles, numBytes, debugDetails);
        target.updateAndSendBackupUsageStats(true, backupComplete, backupComplete ? new Long[] { backupSetId } : new Long[0]);
        // Closes only the manifest that the calling thread opened through manifests.get.
        manifests.close();
    }

    /**
     * Opens the set and starts loading like scanStarted, but leaves the scanning flag and the
     * parent cache untouched.
     */
    public void fileCheckStarted(Long backupSetId) throws IOException {
        BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
        todoSet.open();
        todoSet.startLoading();
    }

    /**
     * When a scan is in progress, loading stays open and scanDone ends it later; the calling
     * thread's manifest is closed either way.
     */
    public void fileCheckDone(Long backupSetId) {
        if (!scanning) {
            doneLoading(backupSetId);
        }
        manifests.close();
    }

    private void doneLoading(Long backupSetId) {
        getBackupFileTodoSet(backupSetId).doneLoading();
        todoWorker.wakeup();
    }

    /**
     * The run counts as done only when the set has finished loading and no task is queued; the
     * task worker checks this after each pass.
     */
    private boolean isBackupDone(BackupFileTodoSet todoSet) {
        if (!todoSet.isDoneLoading()) {
            return false;
        }
        boolean empty;
        synchronized (tasks) {
            empty = tasks.isEmpty();
        }
        return empty;
    }


    /**
     * Find all the files that fall under the passed in directory recursively and add deleted todo indexes for them.
     *
     * @param parentFileId the directory to mark as deleted along with all its children
     */
    public Set<Pair<BackupFile, Long>> addDeletedTree(Long backupSetId, FileId parentFileId)
            throws IOException, CryptoException {

        Set<Pair<BackupFile, Long>> decrementTodos = new HashSet<>();
        AgentManifest manifest = manifests.get();
        SecureFileVersion entry = manifest.getFileManifest().getSecureBackupFileVersion(parentFileId);
        if (entry != null) {
            return addDeleteFiles(getBackupFileTodoSet(backupSetId), manifest, entry, decrementTodos);
        }
        return decrementTodos;
    }

    Set<Pair<BackupFile, Long>> addDeleteFiles(BackupFileTodoSet todoSet, AgentManifest manifest,
                                               SecureFileVersion entry, Set<Pair<BackupFile, Long>> decrementTodos)
            throws IOException, CryptoException {
        // Mark this entry as deleted, then recurse into its children
        BackupFile backupFile = entry.getBackupFile().toBackupFile(bm.getBackupCiphers());
        // For example, a directory whose last version is already deleted returns here, so neither
        // it nor its children are added to decrementTodos.
        if (!addDeletedFileTodoIndex(todoSet, backupFile, entry.getVersion())) {
            return decrementTodos;
        }
        decrementTodos.add(Pair.of(backupFile, entry.getSourceLength()));

        Collection<SecureFileVersion> children = manifest.getFileManifest().getChildren(backupFile.getFileId());
        if (children != null && !children.isEmpty()) {
            for (SecureFileVersion child : children) {
                addDeleteFiles(todoSet, manifest, child, decrementTodos);
            }
        }
        return decrementTodos;
    }

    public boolean addDeletedFileTodoIndex(Long backupSetId, BackupFile backupFile, Version lastVersion)
            throws IOException {
        return addDeletedFileTodoIndex(getBackupFileTodoSet(backupSetId), backupFile, lastVersion);
    }

    /**
     * Returns false without touching the set for a null or already deleted version; otherwise it
     * returns the set's answer for the new deleted index, stamped with the last version's source
     * modification time.
     */
    private boolean addDeletedFileTodoIndex(BackupFileTodoSet todoSet, BackupFile backupFile, Version lastVersion)
            throws IOException {
        if ((lastVersion == null) || (lastVersion.isDeleted())) {
            return false;
        }
        FileTodoIndex deletedIndex = FileTodoIndex.newDeletedIndex(backupFile, lastVersion.getSourceLastModified());
        return todoSet.addFileTodoIndex(deletedIndex);
    }

    public void addRemovedFileTodoIndex(Long backupSetId, BackupFile backupFile) throws IOException {
        FileTodoIndex index = FileTodoIndex.newRemovedIndex(backupFile);
        getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
    }

    public void addRefreshFileTodoIndex(Long backupSetId, BackupFile backupFile, long length) throws IOException {
        FileTodoIndex index = FileTodoIndex.newRefreshIndex(backupFile, length);
        getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
    }

    public ProcessTodoResult addFile(Long backupSetId, BackupFile backupFile, FileStat fileStat, boolean topLevel,
                                     MetadataConfig metadataConfig) throws IOException {

        BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
        return addFile(todoSet, backupFile, fileStat, topLevel, metadataConfig);
    }

    private ProcessTodoResult addFile(BackupFileTodoSet todoSet, BackupFile backupFile, FileStat fileStat,
                                      boolean topLevel, MetadataConfig metadataConfig) throws IOException {
        try {
            AgentManifest manifest = manifests.get();

            FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, metadataConfig);
            if (fileTodo == null) {
                if (topLevel) {
                    log.debug("Checking top level file {}", backupFile);
                    addParentFileTodoIfNecessary(todoSet, backupFile, false);
                }
                return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_VERSION_IS_CURRENT);
            }

            todoSet.addFileTodoIndex(fileTodo.getFileTodoIndex());
            return ProcessTodoResult.of(ProcessTodoResultAction.QUEUED);
        } catch (DataFileClosedException e) {
            todoSet.close();
            throw e;
        }
    }

    private ProcessTodoResult addFileDirectly(BackupFileTodoSet todoSet, BackupFile backupFile, FileStat fileStat)
            throws IOException {
        final AgentManifest manifest = manifests.get();
        FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, MetadataConfig.SKIP_ALL);
        if (fileTodo == null) {
            return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_VERSION_IS_CURRENT);
        }
        return processTodo(todoSet, fileTodo);
    }

    /**
     * Returns null when the file can be skipped: its last version matches the stat, and either
     * metadata is not checked for this kind of file or it is unchanged. A file with no last
     * version is always flagged as new.
     */
    private FileTodo getFileTodo(AgentManifest manifest, BackupFile backupFile, FileStat fileStat,
                                 MetadataConfig metadataConfig) throws IOException {
        FileId fileId = backupFile.getFileId();
        Version lastVersion = manifest.getLastVersion(fileId);

        boolean newFile = true;
        if (lastVersion != null) {
            newFile = false;

            if (shouldSkipFile(fileStat, lastVersion)) {
                final boolean shouldCheckMetadata = metadataUtility.shouldCheckMetadata(metadataConfig,
                        backupFile.isDirectory());
                //Is there a metadata change from the version in manifest
                final boolean metadataChanged = shouldCheckMetadata
                        && hasMetadataChanged(manifest, backupFile, fileStat);
                if (!metadataChanged) {
                    return null;
                }
            }
        }
        // For example, a stat of length 500 and mtime 1000 against a last version of length 400
        // fails shouldSkipFile, so an index with newFile false, length 500 and mtime 1000 is
        // built.
        FileTodoIndex index = FileTodoIndex.newIndex(backupFile, newFile, fileStat.length(), fileStat.lastModified());
        FileTodo todo = new FileTodo(index);
        todo.setLastVersion(lastVersion);
        todo.setFileStat(fileStat);
        return todo;
    }

    /**
     * Compares the file's current metadata with the metadata block recorded in the last version
     * data of the manifest history, loading that block on demand through the supplier below.
     */
    private boolean hasMetadataChanged(AgentManifest manifest, BackupFile backupFile, FileStat fileStat) throws IOException {
        final FileHistory fileHistory = manifest.getFileManifest().getFileHistory(backupFile.getFileId());
        final VersionData lastVersionData = fileHistory.getLastVersionData();
        final long metadataBlockNum = lastVersionData.getMetadataBlockNumber();

        try {
            return metadataUtility.hasMetadataChanged(bm.getBackupCiphers(), target.getBackupId(), metadataBlockNum,
                    fileStat.getFile(), () -> {
                        // Inside the supplier, data file errors propagate so the session can be
                        // closed; any other IOException yields null for the block, leaving the
                        // comparison to the metadata utility.
                        try {
                            return manifest.getSourceBlockManifest().getSourceBlock(metadataBlockNum);
                        } catch (DataFileIOException e) {
                            log.warnWithDebugStack("Internal problem getting metadata for {}, {}", e, fileStat,
                                    e.getMessage());
                            throw e;
                        } catch (IOException e) {
                            log.warnWithDebugStack("Problem getting metadata for {}, {}", e, fileStat, e.getMessage());
                            return null;
                        }
                    });
        } catch (DataFileIOException e) {
            // A DataFileIOException is rethrown because handleException treats it as fatal and
            // closes the session.
            log.warnWithDebugStack("Internal problem getting metadata for {}, {}", e, fileStat, e.getMessage());
            throw e;
        } catch (Exception e) {
            // Any other failure counts as unchanged metadata, so the file may be skipped rather
            // than saved.
            log.warnWithDebugStack("Problem getting metadata for {}, {}", e, fileStat, e.getMessage());
            return false;
        }
    }

    /**
     * A deleted last version or a changed file type always needs a new version. Directories of the
     * same type are skipped whatever their time or size. Files are skipped only when both
     * modification time and length match exactly.
     */
    private boolean shouldSkipFile(FileStat fileStat, Version version) {
        if (version.isDeleted()) {
            return false;
        } else {
            if (fileStat.getFileType() != version.getFileType()) {
                return false;
            } else if (fileStat.isDirectory()) {
                return true;
            }
            return fileStat.lastModified() == version.getSourceLastModified()
                    && fileStat.length() == version.getSourceLength();
        }
    }

    ProcessTodoResult processTodo(BackupFileTodoSet todoSet, FileTodo fileTodo) throws IOException {
        throttlerInstance.throttle();

        fileTodo.setBackupSetId(todoSet.getBackupSetId());
        FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
        BackupFile backupFile = fileTodoIndex.getBackupFile();
        boolean removeInProgressTodo = false;

        final Long backupSetId = fileTodo.getBackupSetId();
        // The factory is built once outside the loop, so each retry continues with its next read
        // strategy instead of starting over.
        InputFileFactory factory = createInputFileFactory(backupFile.getSourceFile(), backupSetId);
        boolean retry;
        do {
            retry = false;
            statsMgr.setAnalyzingFileTodo(todoSet.getBackupSetId(), fileTodo);
            try {
                // Skip if this root has been removed
                if (!roots.hasRootOnDisk(backupFile.getPath())) {
                    log.debug("Skipping file with no root on disk. file={} roots={}", fileTodoIndex, roots);
                    removeInProgressTodo = true;
                    return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_NO_ROOT);
                }

                ProcessTodoResult loadResult = loadFileTodo(fileTodo);
                if (loadResult.isSkip()) {
                    removeInProgressTodo = true;
                    return loadResult;
                }

                // Save parent directories if necessary
                if ((fileTodoIndex.isStateSave() || fileTodoIndex.isStateRefresh())
                        && !backupFile.isResourceFile()) {
                    // Resource files are saved without checking their parents; other saved or
                    // refreshed files make sure their parent directories are queued first,
                    // processed directly on this thread.
                    addParentFileTodoIfNecessary(todoSet, backupFile, true);
                }

                FileStat fileStat = fileTodo.getFileStat();

                target.gatherRate();
                if (fileTodoIndex.isStateRemoved()) {
                    removeFile(fileTodo);
                } else if (fileTodoIndex.isStateDeleted()) {
                    // Verify that the file is really deleted
                    if (fileStat.exists()) {
                        // The path as found on disk is compared with the expected absolute path
                        // after both have their separators fixed, so a file that exists only under
                        // a different spelling is still treated as deleted.
                        String nameOnDisk = fileUtilityService.fixSeparators(fileUtilityService.getPathOnDisk(fileStat.getFile(), fileStat.isDirectory()));
                        String expectedName = fileUtilityService.fixSeparators(fileStat.getFile().getAbsolutePath());
                        // For example, if the expected path is /data/Report.txt and the disk
                        // returns /data/Report.txt, the delete is skipped; if the disk returns
                        // /data/report.txt, the delete goes ahead.
                        if (expectedName.equals(nameOnDisk)) {
                            log.debug("Delete indicated but file *does* exists...skipping {}", fileTodoIndex);
                            removeInProgressTodo = true;
                            return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_DOES_NOT_EXIST);
                        }
                    } else if (!roots.hasRootOnDisk(backupFile.getPath())) {
                        log.debug("Delete indicated but file doesn't exist because there is NO root path...skipping {}",
                                fileTodoIndex);
                        removeInProgressTodo = true;
                        return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_NO_ROOT);
                    }
                    // deleteFile needs a non-null last version, because it marks that version as
                    // deleted.
                    deleteFile(fileTodo);
                } else {
                    //Confirm file still exists before backing up
                    if (!fileStat.exists()) {
                        log.debug("Save indicated but file no longer exists...skipping {}", fileTodoIndex);
                        removeInProgressTodo = true;
                        return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_DOES_NOT_EXIST);
                    }

                    // Only cloud targets check the host exclusion rules of the backup set.
                    if (target.isCloud()) {
                        boolean excludedForHost = target.getBackupManager().getBackupSetsManager().isExcludedForHost(
                                todoSet.getBackupSetId(), backupFile.getPath());
                        if (excludedForHost) {
                            log.debug("Excluded for host destinations...skipping {}", fileTodoIndex);
                            removeInProgressTodo = true;
                            return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_EXCLUDED);
                        }
                    }

                    try {
                        // Each save takes a fresh unique timestamp, so two saves of the same file
                        // never share a version time.
                        Version version = new Version(ut.getNextTimestamp(), fileStat);
                        ProcessTodoResult result = saveFile(todoSet, fileTodo, version, factory);
                        if (!result.isSkip()) {
                            // save resource files if necessary
                            if (backupFile.isFile() && !fileTodo.isMetadataOnly()) {
                                addResourceFileTodos(todoSet, backupFile);
                            }
                        } else {
                            // skip duplicates
                            removeInProgressTodo = true;
                            return result;
                        }
                    } catch (QueueNotRunning | SharedMemory.SharedMemoryClosedException e) {
                        // A stopped queue or closed shared memory is passed on without trying
                        // another read strategy; the outer catch hands it to handleException,
                        // which stops the backup.
                        log.debug("Normal stop, do not retry with next strategy", e);
                        throw e;
                    } catch (IOException ex) {
                        // Decides from the exception message whether the next strategy may use
                        // memory mapping.
                        boolean shouldAttemptMMap = false;
                        String exMessage = ex.getMessage();
                        for (String s : MMAP_EXCEPTION_PREFIX_WHITELIST) {
                            if (exMessage != null && exMessage.startsWith(s)) {
                                shouldAttemptMMap = true;
                                break;
                            }
                        }
                        // retry is set before rethrowing, so the outer catch can tell a retryable
                        // read failure apart from one that must be handled.
                        retry = factory.hasNextStrategy(shouldAttemptMMap);
                        throw ex;
                    }
                }
            } catch (IOException e) {
                if (retry) {
                    log.debug("Unable to read, trying next strategy. {}", e, fileTodo.getBackupFile().getSourcePath());
                } else {
                    final boolean todoWorker = true;
                    removeInProgressTodo = handleException(todoSet, fileTodo, e, todoWorker);
                }
            } catch (Throwable e) {
                final boolean todoWorker = true;
                removeInProgressTodo = handleException(todoSet, fileTodo, e, todoWorker);
            } finally {
                if (!retry) {
                    fileTodo.doneAnalyzing();
                }
                if (removeInProgressTodo) {
                    todoSet.removeInProgressFileTodo(fileTodo);
                    sendProgress(todoSet.getBackupSetId());
                }
            }
        } while (retry);
        // Reached after a queued save, a remove, a delete or a handled exception; skips return
        // earlier with their own action.
        return ProcessTodoResult.of(ProcessTodoResultAction.QUEUED);
    }

    ProcessTodoResult loadFileTodo(FileTodo fileTodo) throws IOException {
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

        File file = backupFile.getSourceFile(fileTodoIndex.getSourceLength());

        FileStat fileStat = fileTodo.getFileStat();

        if (fileStat == null) {
            fileStat = FileStat.getFileStat(file, backupFile.getFileType());
            fileTodo.setFileStat(fileStat);
        }

        if (lastVersion != null) {
            if (fileTodoIndex.isStateSave() && shouldSkipFile(fileStat, lastVersion)) {
                boolean metadataChanged = hasMetadataChanged(manifests.get(), backupFile, fileStat);
                if (!metadataChanged) {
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

        // The exclusion check runs last, after the version checks, on the stat of the file.
        boolean excludedFromBackup = metadataUtility.getHandler().isExcludedForBackup(fileStat);
        if (excludedFromBackup) {
            log.debug("Analyze: File flagged as exclude from backup...skipping. {}", fileTodo);
            return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_EXCLUDED);
        }

        fileTodo.setStartTime(System.currentTimeMillis());
        return ProcessTodoResult.of(ProcessTodoResultAction.QUEUED);
    }

    ProcessTodoResult addParentFileTodoIfNecessary(BackupFileTodoSet todoSet, BackupFile backupFile, boolean direct) {
        ProcessTodoResult result;
        try {
            FileId parentFileId = backupFile.getParentFileId();
            // A cached value short-cuts the whole climb, so only the first child of a directory
            // pays for stat and manifest lookups.
            Boolean excluded = parentCache.get(parentFileId);
            if (excluded == null) {
                excluded = false;

                File parent = backupFile.getSourceFile().getParentFile();
                if (parent != null) {
                    FileId parentParentFileId = FileId.getParentFileId(parent);

                    FileStat fileStat = FileStat.getFileStat(parent);
                    // A symlinked parent is stat'ed again as a directory, except for resource
                    // files.
                    if (fileStat.isSymlink() && !backupFile.isResourceFile()) {
                        log.info("Treating parent symlink as a directory - parent={}, child backupFile={}", parent,
                                backupFile);
                        // file type 1 is a directory
                        fileStat = FileStat.getFileStat(parent, FileStat.DIRECTORY);
                    }

                    BackupFile parentBackupFile = new BackupFile(backupFile.getParentFileId(), parentParentFileId,
                            fileStat);
                    // A missing parent returns before anything is cached, so the next child checks
                    // it again.
                    if (!fileStat.exists()) {
                        log.warn("Parent file not found! Skipping parent={}, backupFile={}, direct={}", parent,
                                backupFile, direct);
                        result = ProcessTodoResult.of(ProcessTodoResultAction.SKIP_DOES_NOT_EXIST);
                        return result;
                    }
                    boolean excludedFromBackup = metadataUtility.getHandler().isExcludedForBackup(fileStat);

                    if (excludedFromBackup) {
                        log.debug("addParent: File flagged as exclude from backup...skipping - {}", parentBackupFile);
                        excluded = true;
                    }

                    if (!excluded) {
                        ProcessTodoResult result1;
                        if (direct) {
                            result1 = addFileDirectly(todoSet, parentBackupFile, fileStat);
                        } else {
                            result1 = addFile(todoSet, parentBackupFile, fileStat, false, MetadataConfig.SKIP_ALL);
                        }
                        excluded = result1.getResultAction() == ProcessTodoResultAction.SKIP_EXCLUDED;
                        // A skipped parent may already be in the manifest, but its own parent
                        // might not be, so the climb goes one level up. For example /a/b/c.txt
                        // checks /a/b, then /a, then /, and stops when no parent is left. The
                        // grandparent's answer replaces the exclusion value here.
                        if (result1.isSkip()) {
                            log.trace("Parent was not added as a todo so checking parentBackupFile={}", parentBackupFile);
                            result1 = addParentFileTodoIfNecessary(todoSet, parentBackupFile, direct);
                            excluded = result1.getResultAction() == ProcessTodoResultAction.SKIP_EXCLUDED;
                        }
                    }
                }
                // Every path that reaches this line caches a value, including parents that were
                // queued successfully.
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
        } catch (IOException e) {
            DebugException d = new DebugException(formatException("Problem adding parent todo - " + backupFile + ", " + e), e);
            log.warn(d.getMessage(), d);
            result = ProcessTodoResult.of(ProcessTodoResultAction.SKIP_ERROR);
        }
        return result;
    }

    /**
     * Saves each resource file the metadata handler reports for the file, directly on this thread,
     * using the file itself as the parent id. A failure on one resource file is logged and the
     * loop moves on.
     */
    private void addResourceFileTodos(BackupFileTodoSet todoSet, BackupFile backupFile) {
        File sourceFile = backupFile.getSourceFile();
        ResourceFile[] resourceFiles = metadataUtility.getHandler().getResourceFiles(sourceFile);
        if (resourceFiles != null) {
            for (File rsrcFile : resourceFiles) {
                try {
                    FileId rsrcFileId = FileId.getFileId(rsrcFile);
                    FileStat fileStat = FileStat.getFileStat(rsrcFile);
                    BackupFile rsrcBackupFile = new BackupFile(rsrcFileId, backupFile.getFileId(), fileStat);
                    ProcessTodoResult result = addFileDirectly(todoSet, rsrcBackupFile, fileStat);
                    if (result.isSkip()) {
                        log.debug("File todo skipped for resource file. todo={}: {}", rsrcFile, result);
                    }
                } catch (IOException e) {
                    DebugException d = new DebugException(formatException(
                            "Problem adding resource todo - " + backupFile + ", rsrcFile=" + rsrcFile + ", " + e), e);
                    log.warn(d.getMessage(), d);
                }
            }
        }
    }

    /**
     * Handle the exception or error from the backup queue.
     *
     * NOTE: Any DataFileIOException is interpreted as fatal and closes the session.
     *
     * @param e the thrown exception or error
     * @return true if the in-progress todo should be removed
     */
    private boolean handleException(BackupFileTodoSet todoSet, FileTodo fileTodo, Throwable e, boolean todoWorker) {
        if (e instanceof QueueNotRunning || e instanceof SharedMemory.SharedMemoryClosedException) {
            log.debug("BackupQueue: Caught {}: {} - Skip! {}", e.getClass().getSimpleName(), e, fileTodo);
            target.stopBackup(BackupStopCode.NORMAL);
            return false;
        }

        // Any DebugRuntimeException stops the whole target with DISCONNECT rather than skipping
        // the single file.
        if (e instanceof DebugRuntimeException) {
            String msg = formatException("Caught DebugRuntimeException: Stopping backup queue! " + e + ", " + fileTodo);
            target.logAndClose(msg, e);
            target.stop(BackupStopCode.DISCONNECT);
            return false;
        }

        final BackupFile backupFile = fileTodo.getBackupFile();
        boolean retry = false;
        if (e instanceof DataFileIOException) {
            if (!target.isClosing()) {
                String msg = formatException("Caught DataFileIOException. Closing session! " + fileTodo + ", " + e);
                if (e instanceof DataFileClosedException) {
                    log.info(msg);
                } else {
                    log.warn(msg, new DebugException(msg, e));
                }
                target.closeSession(IBackupEntity.CloseSessionReason.DATA_FILE_IO_EXCEPTION, e);
                target.stop(BackupStopCode.NONE);
            }
        } else if (e instanceof OutOfMemoryError) {
            bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError)e, "OutOfMemoryError in BackupQueue! " + fileTodo));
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
                    log.warnWithDebugStack("Caught {} and source file exists. Skip and retry later! {}, {}", e,
                            e.getClass().getSimpleName(), fileTodo, target);
                    retry = true;
                }
            }
            if (!retry) {
                log.warnWithDebugStack("Caught FileNotFoundException. Skip and retry later! {}", e, fileTodo);
            }
        } else if (e instanceof AccessDeniedException) {
            log.warn("Access denied to file {}", ((AccessDeniedException)e).getFile());
            retry = true;
        } else if (e instanceof ContentConcurrentModificationIOException) {
            log.warn("File update detected as it was being read.  Skip and retry later! {}", fileTodo);
            retry = true;
        } else if (e instanceof IOException) {
            // Any other IOException is retried, unless the manifest is found no longer
            // initialized, in which case the session is also closed and the backup stopped.
            retry = true;
            if (!target.getManifestMgr().isInitializedWithoutConfirming()) {
                log.warn("Manifest is NO LONGER INITIALIZED! Closing session and stopping backup. {}", fileTodo,
                        target);
                target.closeSession(IBackupEntity.CloseSessionReason.MANIFEST_NOT_INITIALIZED, e);
                target.stop(BackupStopCode.NONE);
            } else if (todoWorker) {
                log.warnWithDebugStack("Caught {}. Skip and retry later! {}, {}", e, e.getClass().getSimpleName(),
                        fileTodo, target);
            }
        } else if (e instanceof InterruptedException) {
            log.info("Interrupted... {}", fileTodo);
            retry = true;
        } else {
            String msg = formatException("Problem: " + e + ", Skipping and removing! " + fileTodo);
            log.warn(msg, new DebugException(msg, e));
        }

        if (todoWorker && retry && backupFile != null) {
            boolean added = retrySet.add(backupFile.getSourceFile());
            if (added) {
                statsMgr.adjustNumRetries(todoSet.getBackupSetId(), 1);
                target.sendEvent(new FileBackupRetryEvent(target, backupFile));
            }
            return false;
        }
        return true;
    }

    ProcessTodoResult saveFile(BackupFileTodoSet todoSet, FileTodo fileTodo, Version newVersion, InputFileFactory inputFileFactory)
            throws Exception {
        BackupFile backupFile = fileTodo.getBackupFile();
        FileVersion fileVersion = new FileVersion(backupFile, newVersion);

        BackupCiphers.CipherCode encryptionCode = bm.getFileCipherCode();
        ICipherPair cipher = bm.getBackupCiphers().getCipherPair(encryptionCode);
        SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, cipher);

        SaveControl saveControl = new SaveControl(fileTodo, statsMgr.getStats());

        IBackupRule rule = BackupRuleFactory.getRuleByFileTodo(fileTodo);

        BackupHandler handler = new BackupHandler(env, todoSet.getBackupSetId(), saveControl, fileEntryVersion, rule);
        // Stored so stopBackup and backupStopped can close this handler while it reads.
        todoBackupHandler = handler;
        Optional<BackupHandler.SaveResult> result = handler.executeSave(saveControl, inputFileFactory);
        if (result.isEmpty()) {
            log.debug("Empty save result, skipping fileTodo={}", fileTodo);
            return ProcessTodoResult.of(ProcessTodoResultAction.SKIP_DUPLICATE);
        }

        // The queue is checked again after the save, so a backup stopped meanwhile throws
        // QueueNotRunning instead of queueing a SaveTask.
        saveControl.check();
        addTask(new SaveTask(handler, fileTodo, fileVersion, result.get().versionData, result.get().deltaStats));
        return ProcessTodoResult.of(ProcessTodoResultAction.QUEUED);
    }

    /**
     * The manifest is not touched here; the task worker removes the entry when it runs the
     * RemoveTask.
     */
    private void removeFile(FileTodo fileTodo) {
        BackupFile backupFile = fileTodo.getBackupFile();
        addTask(new RemoveTask(fileTodo));
        log.debug("{} Removed: {} {}", target.getTargetId(), backupFile.getFileId(), backupFile.getSourcePath());
    }

    private void deleteFile(FileTodo fileTodo) {
        Version version = fileTodo.getLastVersion();
        version.deleted(ut.getNextTimestamp());
        BackupFile backupFile = fileTodo.getBackupFile();
        assert (fileTodo.getLastVersion()).isDeleted();
        addTask(new DeleteTask(fileTodo));
        log.debug("{} Deleted: {} {}", target.getTargetId(), backupFile.getFileId(), backupFile.getSourcePath());
    }

    /**
     * Counts the block's source bytes unless it is special data, then copies the block into shared
     * memory from the env and queues it as a BackupDataTask. With a null env the bytes are counted
     * but nothing is queued.
     */
    public void addNewBlock(BackupHandler backupHandler, FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock,
                            boolean specialData) throws IOException {
        int numSourceBytes = sourceBlock.getSourceLength();
        if (!specialData) {
            statsMgr.addBackupData(fileTodo, numSourceBytes);
        }
        int outputLen = data.remaining();
        if (env != null) {
            SharedMemoryBuffer sharedMem = env.getTodoSharedMemoryForBackupData(outputLen);
            ByteBuffer output = sharedMem.getBuffer();
            // put consumes the remaining bytes of data into output, and reset moves output back to
            // its mark so the task reads from there.
            output.put(data);
            output.reset();
            addTask(new BackupDataTask(backupHandler, fileTodo, sharedMem, sourceBlock, specialData));
        }
    }

    /**
     * Appends under the list's monitor and wakes one thread waiting in removeNextTask.
     */
    private void addTask(Task task) {
        synchronized (tasks) {
            tasks.add(task);
            tasks.notify();
        }
    }

    /**
     * Returns the oldest task, or waits up to five seconds and returns null, so the task worker's
     * loop can check for a stop or a finished backup even with no work.
     */
    private Task removeNextTask() {
        synchronized (tasks) {
            if (!tasks.isEmpty()) {
                // notify passes the wakeup on, since another thread may also be waiting on the
                // list.
                tasks.notify();
                return tasks.removeFirst();
            }
            try {
                Stopwatch st = new Stopwatch();
                tasks.wait(5000);
                log.trace("removeNextTask...waited(ms): {}, {}", st.stop(), tasks);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
        }
        return null;
    }

    void processTask(BackupFileTodoSet todoSet, Task task) throws IOException {
        boolean removeInProgressTodo = false;
        FileTodo todo = task.getFileTodo();
        try {
            lastTask = task;
            statsMgr.setSendingFileTodo(todoSet.getBackupSetId(), todo);
            target.gatherRate();

            if (task instanceof BackupDataTask) {
                BackupDataTask dataTask = (BackupDataTask)task;
                BackupHandler backupHandler = dataTask.getBackupHandler();
                backupHandler.processBackupDataTask(dataTask);
            } else {
                // Uses the task worker thread's own manifest from manifests.
                final AgentManifest manifest = manifests.get();
                if (task instanceof RemoveTask) {
                    log.trace("Removing... {}", task);

                    long timestamp = System.currentTimeMillis();
                    FileId fileId = todo.getFileTodoIndex().getFileId();
                    // The removal is time-stamped once, and the same timestamp goes to the
                    // manifest and to the message.
                    manifest.removeBackupFile(fileId, timestamp,
                            AgentManifest.RemoveBackupFileReason.DELETE_FMF_AND_WRITE_REMOVED);
                    target.sendMessage(new RemoveBackupFileMessage(fileId, timestamp));
                    target.sendEvent(new FileRemoveDoneEvent(target, todo.getBackupFile()));
                } else if (task instanceof FileVersionTask) {
                    boolean sendEvent = true;
                    DeltaBlockStats deltaStats = null;
                    FileVersionTask fvTask = (FileVersionTask)task;
                    FileVersion fileVersion = fvTask.getFileVersion();

                    BackupCiphers.CipherCode encryptionCode = bm.getFileCipherCode();
                    ICipherPair cipher = bm.getBackupCiphers().getCipherPair(encryptionCode);
                    SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, cipher);

                    // Saves and deletes share the encrypted entry built above, using the cipher
                    // code current at the time the task runs.
                    if (task instanceof SaveTask) {
                        SaveTask st = (SaveTask)task;
                        log.trace("Saving... {}", st);

                        VersionData versionData = st.getVersionData();
                        FileTodo fileTodo = st.getFileTodo();

                        // Does a version exists that is not a DIRECTORY_ENTRY already
                        Version lastVersion = fileTodo.getLastVersion();
                        boolean ok = true;
                        // A new, non-metadata-only directory is skipped when a live directory
                        // version already exists; for example, a directory seen again in a later
                        // scan with the same FileId sends neither message nor event.
                        if (fileVersion.isDirectory() && !fileTodo.isMetadataOnly()
                                && existsAsDirectory(lastVersion, manifest, fileVersion.getFileId())) {
                            // If a new directory is added with the same FileId as an existing directory!
                            log.trace("FMF Directory entry already exists...skipping! {}, {}", todo, this);
                            ok = false;
                            sendEvent = false;
                        }
                        if (ok) {
                            // The manifest is written before the message, so if the manifest save
                            // throws, nothing is sent.
                            manifest.saveBackupFile(fileEntryVersion, versionData, target.getKeepBlockState());
                            String unencryptedPath =
                                    sendUnencryptedPath.get() ? fileVersion.getPath().getSafePath() : null;
                            target.sendMessage(new SaveBackupFileMessage(fileEntryVersion, versionData, unencryptedPath));
                            // Delta stats are added to the session summary only for saves that
                            // were written.
                            deltaStats = st.getDeltaStats();
                            if (deltaStats != null) {
                                statsMgr.adjustSessionDeltaSummary(deltaStats);
                            }
                        }
                    } else if (task instanceof DeleteTask) {
                        log.trace("Deleting... {}", task);

                        // The version was marked deleted in deleteFile, so this writes the
                        // deletion into the manifest and then tells the target.
                        manifest.deleteBackupFile(fileEntryVersion);
                        target.sendMessage(new DeleteBackupFileMessage(fileEntryVersion));
                    } else {
                        throw new Exception(formatException("Unexpected file version task type! " + task));
                    }

                    // The done event carries delta stats only for saves; they are null for
                    // deletes.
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
            removeInProgressTodo = handleException(todoSet, task.getFileTodo(), e, false);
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
     * A known last version decides, counting only live directories. Without one the manifest entry
     * is looked up, and that check looks only at whether it is a directory.
     */
    private boolean existsAsDirectory(Version lastVersion, AgentManifest manifest, FileId fileId) throws IOException {
        if (lastVersion != null) {
            return lastVersion.isDirectory() && !lastVersion.isDeleted();
        }
        SecureFileVersion sfv = manifest.getFileManifest().getSecureBackupFileVersion(fileId);
        return sfv != null && sfv.isDirectory();
    }

    /**
     * Counts sent bytes and stores the remote manifest size for non-special data; a failure there
     * is only logged. The message is sent and progress reported in every case.
     */
    public void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes, BackupData backupData,
                               boolean specialData) throws MessageException {
        if (!specialData) {
            statsMgr.sendBackupData(fileTodo, numActualBytes, numSourceBytes);
            try {
                SourceArchiveProperties props = target.getManifestMgr().getPropertiesWithoutInitializing();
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

    /**
     * Counts a block that was found already stored, then reports progress.
     */
    public void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
        statsMgr.addExistingBlock(fileTodo, numSourceBytes);
        sendProgress(fileTodo.getBackupSetId());
    }

    /**
     * Closes the handler of the latest save, then drops queued tasks and closes their save
     * handlers.
     */
    private void closeHandlers() {
        if (todoBackupHandler != null) {
            todoBackupHandler.close();
            todoBackupHandler = null;
        }

        clearTasks();
    }

    /**
     * Closing sets env to null, so a later run needs backupStarted to create a new one.
     */
    private void closeEnv() {
        if (env != null) {
            env.close();
            env = null;
        }
    }

    /**
     * Maintain a set of ready to retry files. All access is synchronized.
     */
    private static class RetrySet {

        /**
         * Kept in File's natural order, which compares pathnames, so a file is held only once
         * however often it fails.
         */
        private final Set<File> files = new TreeSet<>();

        public synchronized boolean add(File file) {
            return files.add(file);
        }

        public synchronized boolean remove(FileTodo todo) {
            if (!files.isEmpty()) {
                FileStat fs = todo.getFileStat();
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
            return fileTodo;
        }

        @Override
        public void check() throws ControlException {
            // Throws QueueNotRunning as soon as the queue stops, which ends the save; otherwise it
            // waits on the throttler before the next block.
            if (!BackupQueue.this.isRunning()) {
                throw new QueueNotRunning("BackupQueue not running when processing blocks! " + this);
            }
            BackupQueue.this.throttlerInstance.throttle();
        }

        public Duration getReadDuration() {
            return this.readDuration;
        }

        @Override
        public Duration getDeltaDuration() {
            return this.deltaDuration;
        }

        public Duration getCompressDuration() {
            return this.compressDuration;
        }

        public Duration getEncryptDuration() {
            return this.encryptDuration;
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

        public static ProcessTodoResult of(ProcessTodoResultAction resultAction) {
            return new ProcessTodoResult(resultAction);
        }

        private ProcessTodoResult(ProcessTodoResultAction resultAction) {
            this.resultAction = resultAction;
        }

        /**
         * Every action except QUEUED counts as a skip, including SKIP_ERROR.
         */
        public boolean isSkip() {
            return this.resultAction != ProcessTodoResultAction.QUEUED;
        }

        public ProcessTodoResultAction getResultAction() {
            return resultAction;
        }

        public boolean isQueued() {
            return this.resultAction == ProcessTodoResultAction.QUEUED;
        }

        @Override
        public String toString() {
            return "[resultAction=" + resultAction.toString() + "]";
        }
    }

    /**
     * This worker processes the todo index data.
     */
    private class TodoWorker extends AWorker {

        /**
         * The set this worker reads from; set by start before the thread runs.
         */
        private BackupFileTodoSet currentTodoSet;
        /**
         * The last index returned, handed back to getNextFileTodo so the set can continue from
         * there; cleared on initialize and finish.
         */
        private FileTodoIndex todoIndex;
        /**
         * Fetched from the env's manifest when the worker starts, so stop can interrupt a load
         * that is still running.
         */
        private BlockLookupCache blockLookupCache;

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
            // Interrupts a running block lookup load so the worker thread can notice the stop.
            if (blockLookupCache != null) {
                blockLookupCache.interruptLoad();
                blockLookupCache = null;
            }
            super.stop();
        }

        @Override
        protected void initialize() throws Exception {
            super.initialize();
            todoIndex = null;
            // backupStarted must run before the env is used, because it creates the env for a new
            // run.
            backupStarted(currentTodoSet);
            blockLookupCache = env.getManifest().getSourceBlockManifest()
                    .getPossiblyUninitializedBlockLookupCache();
        }

        @Override
        protected void doWork() throws IOException {
            todoIndex = currentTodoSet.getNextFileTodo(todoIndex);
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
        protected boolean handleException(Throwable e) {
            handleWorkerException(this, currentTodoSet, e);
            return false;
        }

        @Override
        public void wakeup() {
            // Wakes the current set instead of this thread directly, since the worker waits on the
            // set.
            BackupFileTodoSet set = currentTodoSet;
            if (set != null) {
                set.wakeup();
            }
        }

        @Override
        protected void finish() {
            log.info("TodoWorker.finishing... currentTodoSet={}", currentTodoSet);
            // Thread.interrupted logs and also clears an interrupt left on the thread.
            if (Thread.interrupted()) {
                log.info("TodoWorker.finishing... was interrupted.");
            }
            todoIndex = null;
            Stopwatch st = new Stopwatch();
            super.finish();
            // Reports the stop to the set and target, then wakes the task worker so it sees the
            // stopped run.
            backupStopped(currentTodoSet);
            taskWorker.wakeup();
            log.info("TodoWorker.finished. time(ms)={}, currentTodoSet={}", st.stop(), currentTodoSet);
        }

    }

    /**
     * Drains the shared task list on its own thread and ends the run once loading is done and the
     * list is empty.
     */
    private class TaskWorker extends AWorker {

        private BackupFileTodoSet currentTodoSet;

        TaskWorker() {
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
            // May return null after a timed wait, in which case only the stop and done checks run.
            Task task = removeNextTask();//todo maybe do a batch of tasks here?
            if (task != null) {
                processTask(currentTodoSet, task);
            }
            // A stopped worker returns before backupCompleted, so a stop does not report the run
            // as complete.
            if (!TaskWorker.super.isRunning()) {
                log.trace("TaskWorker is no longer running...returning");
                return;
            }
            // The completion check runs after each pass, including idle ones.
            if (isBackupDone(currentTodoSet)) {
                backupCompleted(currentTodoSet);
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            handleWorkerException(this, currentTodoSet, e);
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
            // Drops queued tasks and closes this thread's manifest, then wakes any startBackup
            // waiting on target for the workers to stop.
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
            bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError)e, "OutOfMemoryError in BackupQueue worker=" + worker));
        }
        String msg =
                formatException("Caught unexpected exception...closing session! - worker=" + worker + ", " + e);
        log.warn(msg, new DebugException(msg, e));
        todoSet.close();
        target.closeSession(IBackupEntity.CloseSessionReason.WORKER_EXCEPTION, e);
    }

    /**
     * Each thread gets its own manifest through the ThreadLocal, and close affects only the
     * calling thread's one.
     */
    private class Manifests {
        private final ThreadLocal<AgentManifest> manifests = new ThreadLocal<>();

        /**
         * A missing or closed manifest is reopened; if the manager cannot open one, a
         * RuntimeException is thrown.
         */
        private AgentManifest get() {
            AgentManifest manifest = manifests.get();
            if (manifest == null || !manifest.isOpen()) {
                manifest = target.getManifestMgr().openManifest();
                if (manifest == null) {
                    throw new RuntimeException(
                            formatException("Failed to open Manifest for thread=" + Thread.currentThread()));
                }
                manifests.set(manifest);
            }
            return manifest;
        }

        /**
         * Removes the thread's reference before closing, so a later get on this thread opens a new
         * manifest.
         */
        private void close() {
            AgentManifest manifest = manifests.get();
            if (manifest != null) {
                manifests.remove();
                target.getManifestMgr().closeManifest(manifest);
                target.getManifestMgr().closeFilesIfUnused();
            }
        }

    }

    private static class ParentCache extends SizedMap<FileId, Boolean> {

        public ParentCache() {
            // The map is capped at 10000 parent entries.
            super(10000);//todo find the optimal number here to avoid hitting the disk too many times...
        }

        @Override
        public void clear() {
            super.clear();
        }
    }

    private void backupStarted(BackupFileTodoSet todoSet) {
        synchronized (target) {
            if (!target.isBackingUp()) {
                todoSet.backupStarted();

                parentCache.clear();
                clearRetries(todoSet.getBackupSetId());
                // A failure to reset the block number is logged, and the run still starts.
                try {
                    manifests.get().getSourceBlockManifest().resetNewBlockNumber();
                } catch (IOException e) {
                    DebugException d = new DebugException(
                            formatException("Problem resetting new block number at start of backup! " + e), e);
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
            // Wakes any thread waiting on target, such as startBackup waiting for the workers.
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
     * Ends a run after the last task. The stats and target stop with NONE only if the target is
     * still backing up; the target is asked to stop the backup with NORMAL either way.
     */
    private void backupCompleted(BackupFileTodoSet todoSet) {
        // No more files...we must be done.
        synchronized (target) {
            // Make sure we are still backing up
            if (target.isBackingUp()) {
                statsMgr.stopBackupRun(todoSet.getBackupSetId());
                target.backupStopped(todoSet.getBackupSetId(), BackupStopCode.NONE);
            }
            target.stopBackup(BackupStopCode.NORMAL);
        }
    }

    /**
     * Rate-limits progress reports. Cloud targets send at most every five minutes. Other targets
     * check at most once a second and send after a minute, or sooner once the completion ratio has
     * risen by more than one percent.
     */
    private void sendProgress(Long backupSetId) {
        long now = System.currentTimeMillis();

        // The authority flag is set once fifteen minutes have passed since it was last sent, and
        // is then carried on the next progress send.
        boolean sendToAuthority = now - lastSendToAuthorityTimestamp >= 15L * 60L * 1000L;
        long sinceLast = now - lastSendProgressTimestamp;
        if (target.isCloud()) {
            if (sinceLast >= 5 * 60 * 1000) {
                lastSendProgressTimestamp = now;

                target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);

                if (sendToAuthority) {
                    lastSendToAuthorityTimestamp = now;
                }
            }
        } else {
            // For example, with a last ratio of 0.40 and a current one of 0.415 the gap is 0.015
            // and a send happens; a falling ratio never triggers an early send.
            if (sinceLast >= 1000) {
                BackupClientStats stats = statsMgr.getStats();
                double completionRatio = stats.getFileTodoStats(backupSetId).getCompletionRatio(true);
                // Send progress every 1 minute or when completion ratio changes by more than 1%
                if (sinceLast >= 60 * 1000 || (completionRatio - lastCompletionRatio) > 1.0 / 100.0) {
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
     * Builds a one-line snapshot for logs; the handler is read once into a local because another
     * thread may change it.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BackupQueue[");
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

    private String getLogSuffix() {
        return "; " + target;
    }

    /**
     * Same prefix and suffix as the logger uses, for text placed in exceptions.
     */
    private String formatException(String msg) {
        return "BQ:: " + msg + getLogSuffix();
    }

    InputFileFactory createInputFileFactory(File sourceFile, Long backupSetId) {
        return new InputFileFactory(SystemProperties.getOs(), vss, sourceFile, backupSetId, env);
    }
}
