/*
 * Runs the agent side of a remote restore as an event-driven state machine. Public methods turn
 * server replies, caller requests and restore-tool callbacks into events. Each (event, state) pair
 * has a registered callback that does the work and may return a follow-up event. A file's handler
 * moves from restoreHandler, to the pendingFinishRestore queue when its download completes, and is
 * finished either by a background thread or by state callbacks once the restore tool is ready. A
 * scheduled executor runs periodic health checks, keep-alive messages and the asynchronous start
 * and stop messages. The job lives in restoreEnv, and progress is tracked in remoteRestoreStats
 * and copied back into the job.
 */
package com.renrilin.backup.restore;

import com.renrilin.auth.ILicense;
import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupNotReadyRules;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.FileRestoreSkippedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.handler.AgentRestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.RestoreLocationSettings;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.engine.v3.BackupV3ProtoAdapter;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.protos.shared.v3.RestoreMessages;
import com.renrilin.utils.EventStateMachine;
import com.renrilin.utils.EventStateMachine.Event;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

/**
 * Its state is touched from several threads: callers, the scheduled background executor, the
 * pending-restore thread and restore-tool callbacks. Callback methods marked GuardedBy run through
 * restoreStateMachine, and the pending queue is also used as a monitor.
 */
public class BackupClientRestoreDelegate {
    private final Logger log;

    // Special session timestamp value used to stop the server restore process
    // regardless of session timestamp
    static final long STOP_ANY_SESSION_TIMESTAMP = -1;
    // indicate that we have not yet requested a stop restore
    private static final long UNSET_TIME_STOP_REQUEST = -1;

    private final IBackupClient backupClient;
    /**
     * Null whenever no job is set. Readers copy it into a local before the null test so that a
     * concurrent clearRestoreJob cannot null it between the check and the use.
     */
    private AgentRestoreEnv restoreEnv = null;
    /**
     * Set true by startRestoreImpl once every start check passes, and cleared with the job.
     * setSelectedForRestore copies each change into remoteRestoreStats.
     */
    private final AtomicBoolean selectedForRestore = new AtomicBoolean(false);
    private final IMetadataServices metadataServices;
    /**
     * Replaced with a new object, not reset in place, at construction, at each restore start and
     * in forceFailRestoreImpl. Anything that kept the old reference keeps updating the old object.
     */
    private RestoreStats remoteRestoreStats;
    /**
     * Holds the time of the first stop request in the current stop attempt. restoreStoppedImpl
     * resets it to UNSET_TIME_STOP_REQUEST. While it is set, stopRestoreImpl measures
     * STOP_SERVER_TIMEOUT from it.
     */
    private long timeStopRequested = UNSET_TIME_STOP_REQUEST;

    /**
     * Handlers whose download finished but whose finishRestore has not run yet, drained from the
     * head. The list is also the monitor for wait and notify between the state callbacks and the
     * ProcessPendingRestoresThread.
     */
    protected final List<RestoreHandler> pendingFinishRestore = Collections.synchronizedList(new LinkedList<>());

    /**
     * Values are read when used, except the health-check interval. The constructor reads that one
     * once to schedule checkServerHealth.
     */
    @PropertyContainer
    public static final class Config {
        /**
         * Used by stopRestoreImpl: once a stop request is older than this, a repeated stop request
         * finishes the restore locally without waiting for the server.
         */
        @Property(name = "c42.restore.stop.timeout.seconds", defaultValue = "900", requiresRestart = true)
        @PropertyDescription("The max time to wait for the server to respond to a stop request.")
        public static final TimeProperty STOP_SERVER_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Used by checkServerHealth while connected: if no state-machine event has arrived for
         * longer than this, the restore is stopped, not canceled.
         */
        @Property(name = "c42.restore.timeout.seconds", defaultValue = "900", requiresRestart = true)
        @PropertyDescription("The max time to wait for the server to respond to a stop request.")
        public static final TimeProperty RESTORE_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Checked by checkRestoreStartTimeout against time spent in STARTING or INTERNAL_STOPPED.
         * Crossing it sets the job's error delay and stops the restore.
         */
        @Property(name = "c42.restore.start.timeout.seconds", defaultValue = "3600", requiresRestart = true)
        @PropertyDescription("The max time a restore may spend starting up before it is given up on and re-queued.")
        public static final TimeProperty RESTORE_START_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * The fixed delay between checkServerHealth runs. It is scheduled once in the constructor,
         * so a changed value only applies to delegates built afterwards.
         */
        @Property(name = "c42.restore.server.health.check.interval.seconds", defaultValue = "30",
                requiresRestart = true)
        @PropertyDescription("The interval for checking server connection and event timeouts.")
        public static final TimeProperty SERVER_HEALTH_CHECK_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Read each time restoreStartedImpl schedules the keep-alive task. A new value applies
         * from the next restore start.
         */
        @Property(name = "c42.restore.keepalive.interval.seconds", defaultValue = "60", requiresRestart = false)
        @PropertyDescription("The interval for sending keep-alive messages to the server during a restore.")
        public static final TimeProperty RESTORE_KEEPALIVE_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);
    }

    /**
     * SHUTDOWN is absorbing: every transition registered from it leads back to SHUTDOWN.
     * NOT_RESTORING is the only idle state, as isRemoteRestoring treats every other state as
     * restoring.
     */
    public enum RestoreState {
        // lifecycle states
        NOT_RESTORING,
        /**
         * Entered on RESTORE_REQUESTED from idle. It lasts until the server confirms with
         * RESTORE_STARTED, or until the start fails, is stopped or times out.
         */
        STARTING,
        RESTORING,
        /**
         * Entered after one file fails during RESTORING. Data and download-complete events for
         * that file are ignored, and the next FILE_STARTED returns to RESTORING.
         */
        FILE_RESTORE_FAILED,
        /**
         * Reached when the server stops during RESTORING or FILE_RESTORE_FAILED. All file data is
         * in, and only the queued finishRestore work remains.
         */
        ALL_DOWNLOADS_COMPLETE,
        // lifecycle sub-states
        INTERNAL_STOPPING,
        /**
         * Waits here for the restore tool after the server acknowledged the internal stop. Like
         * STARTING, it is subject to RESTORE_START_TIMEOUT in checkServerHealth.
         */
        INTERNAL_STOPPED,
        // orderly shutdown states
        STOPPING,
        SHUTDOWN,
    }

    /**
     * Events that carry data are sent as subclasses such as RestoreFileStartedStateEvent or
     * RestoreStopRequestedStateEvent. The callbacks that need the data test the subclass with
     * instanceof and throw IllegalArgumentException for a bare event.
     */
    public enum RestoreEvent {
        // server-initiated
        RESTORE_REQUESTED,
        RESTORE_STARTED,
        FILE_STARTED,
        FILE_DATA_RECEIVED,
        FILE_RESTORE_FAILED,
        FILE_DOWNLOAD_COMPLETE,

        // restore-tool initiated
        WAIT_FOR_RESTORE_TOOL,
        /**
         * Posted by the proxy callback in requestRestoreTool when it receives a null proxy.
         */
        RESTORE_TOOL_FAILED,
        /**
         * Posted by the proxy callback in requestRestoreTool when it receives a proxy. Callbacks
         * also return it as a follow-up once pending work is finished.
         */
        HAVE_RESTORE_TOOL,

        // local
        ALL_RESTORES_COMPLETE,
        STOP_REQUESTED,
        SERVER_STOPPED,
        SERVER_ERROR,
        RESTORE_FAILED,
        SHUTDOWN_REQUESTED,
        /**
         * Registered only for RESTORING. It drains the pending queue on the state-machine thread
         * instead of the background thread.
         */
        DEBUG_MANUALLY_PROCESS_PENDING_RESTORES,
    }

    /**
     * Starts in NOT_RESTORING. Transitions are registered by initializeEventStateMachine in the
     * constructor, before any event can be posted.
     */
    EventStateMachine<RestoreEvent, RestoreState> restoreStateMachine =
            new EventStateMachine<>(RestoreState.NOT_RESTORING);

    // Time (ms, as given by Time.getNowInMillis()) since which the restore has been starting up; 0 when not set
    private volatile long restoreStartWaitTime = 0L;

    /**
     * Handler for the file currently being restored.
     */
    private RestoreHandler restoreHandler;
    /**
     * Handler of the most recently downloaded file; receives data that arrives after its download completed.
     */
    private RestoreHandler lastRestoreHandler;

    private static final String RESTORE_DELEGATE_THREAD_NAME = "restore-background-executor-%d";

    /**
     * Runs health checks, keep-alives, start and stop messages and totals accumulation. With the
     * default executor, these tasks run one at a time on one daemon thread.
     */
    private final ScheduledExecutorService backgroundExecutor;
    /**
     * Created only when the job has no file or byte totals yet, and cleared with the job. While it
     * is null, updateRestoreJobTotals does nothing.
     */
    private RestoreTotalsAccumulator totalsAccumulator;
    /**
     * Null until the first restore starts. It is cancelled when the restore stops or when
     * sendRestoreStats finds no job, and restoreStartedImpl schedules a new one if it is absent or
     * cancelled.
     */
    private ScheduledFuture<?> restoreKeepAliveTask = null;

    /**
     * Single-threaded scheduler with daemon threads, so it does not keep the JVM alive. Threads
     * are named from the pattern with a counter, and the executor is wrapped by Guava's
     * listeningDecorator.
     */
    private static ScheduledExecutorService CreateDefaultBackgroundExecutor() {
        return MoreExecutors
                .listeningDecorator(Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setNameFormat(RESTORE_DELEGATE_THREAD_NAME).setDaemon(true).build()));
    }

    public BackupClientRestoreDelegate(IBackupClient backupClient) {
        this(backupClient, MetadataServices.getInstance());
    }

    public BackupClientRestoreDelegate(IBackupClient backupClient, IMetadataServices metadataServices) {
        this(backupClient, metadataServices, CreateDefaultBackgroundExecutor());
    }

    /**
     * The stats and state machine are built before the logger is assigned. This works only because
     * initializeEventStateMachine just registers method references and no callback runs before the
     * constructor ends.
     */
    public BackupClientRestoreDelegate(IBackupClient backupClient, IMetadataServices metadataServices,
            ScheduledExecutorService backgroundExecutor) {
        this.backupClient = backupClient;
        this.metadataServices = metadataServices;

        // Needs backupClient already assigned, since the stats are keyed by its source and target
        // ids.
        resetRestoreStats();

        initializeEventStateMachine();

        this.log = LoggerFactory.getLogger(BackupClientRestoreDelegate.class, backupClient.getLogPrefix());
        this.backgroundExecutor = backgroundExecutor;

        // With a fixed delay, the first check runs one interval after construction and each next
        // check one interval after the previous one ends. With the default of 30 s, checks run at
        // about 30 s, 60 s and so on.
        this.backgroundExecutor.scheduleWithFixedDelay(this::checkServerHealth, Config.SERVER_HEALTH_CHECK_INTERVAL
                .getValue(), Config.SERVER_HEALTH_CHECK_INTERVAL.getValue(), Config.SERVER_HEALTH_CHECK_INTERVAL
                        .getDefinedUnit());
    }

    /**
     * Only drops the job and clears the selection. The background executor and state machine keep
     * running until shutdownRestore.
     */
    public void close() {
        clearRestoreJob();
    }

    /**
     * Returns whichever stats object is current. A reference kept across a restore start points at
     * the previous restore's stats.
     */
    public RestoreStats getRemoteRestoreStats() {
        return remoteRestoreStats;
    }

    /**
     * True while the stats say restoring or the state machine is in any state but NOT_RESTORING,
     * including SHUTDOWN.
     */
    public boolean isRemoteRestoring() {
        return remoteRestoreStats.isRestoring() || !restoreStateMachine.isInState(RestoreState.NOT_RESTORING);
    }

    public boolean hasRestoreJob() {
        return getRestoreJob() != null;
    }

    /**
     * Will be false iff the file util service has not been initialized - presumably a
     * RestoreToolFileUtilityService is waiting on a proxy.
     */
    private boolean isReadyForRestore() {
        // restoreEnv is not volatile, so the field is read once into a local for both the null
        // test and the call.
        AgentRestoreEnv env = restoreEnv;
        boolean result = env != null && env.getRestoreFileUtilityService().isReadyForRestore();
        log.debug("isReadyForRestore={}", result);
        return result;
    }

    public RestoreJob getRestoreJob() {
        AgentRestoreEnv env = this.restoreEnv;
        RestoreJob job = null;
        if (env != null) {
            job = env.getRestoreJob();
        }
        return job;
    }

    /**
     * An existing environment is replaced, with only a warning logged. When the client requires a
     * plan uid, the group timestamps are filled and the restore starts at once. Otherwise the
     * caller must call startRestore.
     */
    public void setRestoreJob(RestoreJob job, RestoreLocationSettings restoreLocation) {
        if (this.restoreEnv != null) {
            log.warn("setRestoreJob: restoreJob already set");
        }
        // The environment must be set before startRestore, because startRestoreImpl and
        // isReadyForRestore read the job and file utility service from it.
        this.restoreEnv = newAgentRestoreEnv(backupClient, job, restoreLocation);
        if (backupClient.isPlanUidRequired()) {
            job.ensureAllGroupsHaveTimestamp();
            startRestore();
        }
    }

    /**
     * Does not touch the state machine. A restore in progress keeps its state, but later callbacks
     * find no job.
     */
    private void clearRestoreJob() {
        setSelectedForRestore(false);
        restoreEnv = null;
        totalsAccumulator = null;
    }

    /**
     * The canceled flag is copied into the job by stopRestoreImpl. In ALL_DOWNLOADS_COMPLETE and
     * INTERNAL_STOPPED, a stop skips the server and finishes locally through
     * cleanupStoppedRestoreImpl.
     */
    public void stopRestore(boolean canceled) {
        this.restoreStateMachine.processEvents(new RestoreStopRequestedStateEvent(canceled));
    }

    /**
     * The event is processed before executor shutdown, so a stop message submitted by
     * stopServerRestoreImpl is accepted and still runs. ExecutorService.shutdown does not wait for
     * tasks, so the logged time covers only the call.
     */
    public void shutdownRestore() {
        this.restoreStateMachine.processEvents(new Event<>(RestoreEvent.SHUTDOWN_REQUESTED));
        Stopwatch sw = new Stopwatch();
        backgroundExecutor.shutdown();
        log.info("Shutdown of background executor took {}ms", sw.getElapsed());
    }

    public void startRestore() {
        this.restoreStateMachine.processEvents(new Event<>(RestoreEvent.RESTORE_REQUESTED));
    }

    /**
     * Server confirmation. It moves STARTING to RESTORING and is ignored in STOPPING and SHUTDOWN.
     */
    public void restoreStarted() {
        this.restoreStateMachine.processEvents(new Event<>(RestoreEvent.RESTORE_STARTED));
    }

    /**
     * restoreStoppedImpl finalizes the job only when sessionTimestamp equals the job's own or is
     * STOP_ANY_SESSION_TIMESTAMP. A stop for another session only clears handlers.
     */
    public void restoreStopped(boolean completed, boolean error, long sessionTimestamp) {
        if (error) {
            this.restoreStateMachine.processEvents(new RestoreServerErrorStateEvent(completed, sessionTimestamp));
        } else {
            this.restoreStateMachine.processEvents(new RestoreServerStoppedStateEvent(completed, Long
                    .valueOf(sessionTimestamp)));
        }
    }

    /**
     * Sets the job's error delay, then reports a non-error, not-completed stop for the job's own
     * session. The job is finalized and cleared, and the state machine returns to idle.
     */
    public void restoreNotReady() {
        log.trace("restoreNotReady {}", this);
        final RestoreJob restoreJob = getRestoreJob();
        if (restoreJob != null) {
            restoreJob.setErrorDelay();
            this.restoreStopped(false, false, restoreJob.getSessionTimestamp());
        }
    }

    public void fileRestoreStarted(SecureFileVersion secureFileVersion, short ruleId, int numBlocks,
            RestoreMetadata restoreMetadata) {
        this.restoreStateMachine.processEvents(new RestoreFileStartedStateEvent(secureFileVersion, ruleId, numBlocks,
                restoreMetadata));
    }

    /**
     * Prefers the handler's already-decrypted file version. Otherwise it decrypts the secure one
     * with the job's ciphers.
     */
    public void fileRestoreFailed(RestoreHandler handler) {
        if (handler == null) {
            return;
        }
        if (handler.getFileVersion() != null) {
            fileRestoreFailed(handler.getFileVersion(), handler.getRestoreResult());
        } else {
            fileRestoreFailed(handler.getSecureFileVersion(), handler.getRestoreResult());
        }
    }

    public void fileRestoreFailed(SecureFileVersion secureFileVersion, Optional<RestoreResult> result) {
        IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreFailed");
        fileRestoreFailed(fileVersion, result);
    }

    /**
     * Without a result, the failure is recorded as UNKNOWN for the file's source path. The failure
     * event is sent only when addProblemResult returns true. The second argument is false here,
     * whereas forceFailRestoreImpl passes true.
     */
    public void fileRestoreFailed(IFileVersion fileVersion, Optional<RestoreResult> maybeRestoreResult) {
        log.warn("{} File restore failed! - secureFileVersion={}, result={}", backupClient.getIdPair(), fileVersion,
                maybeRestoreResult);

        RestoreResult restoreResult = maybeRestoreResult.orElseGet(() -> new RestoreResult(RestoreResult.ResultCode.UNKNOWN, fileVersion.getBackupFile()
                .getSourcePath()));
        if (this.remoteRestoreStats.addProblemResult(restoreResult, false)) {
            backupClient.sendEvent(new FileRestoreFailedEvent(backupClient, fileVersion));
        }
    }

    /**
     * Data is handled only in RESTORING and STOPPING. It is ignored in FILE_RESTORE_FAILED,
     * INTERNAL_STOPPING and SHUTDOWN.
     */
    public void restoreBackupData(BackupData backupData) {
        restoreStateMachine.processEvents(new RestoreFileDataReceivedStateEvent(backupData));
    }

    public void fileRestoreDone(RestoreHandler restoreHandler) {
        if (restoreHandler == null) {
            return;
        }
        SecureFileVersion secureFileVersion = restoreHandler.getSecureFileVersion();

        // Report the actual output path only when it differs from the original location
        String actualOutputPath = null;
        // A path is reported only for redirected or renamed output. Backslashes are turned into
        // forward slashes, so C:\out\a.txt becomes C:/out/a.txt.
        File restoreOutputFile = restoreHandler.getRestoreOutputFile();
        if (restoreOutputFile != null && (restoreHandler.isRedirectedDestination()
                || restoreHandler.isRenamedFile())) {
            actualOutputPath = restoreOutputFile.getAbsolutePath().replace('\\', '/');
        }

        fileRestoreDone(secureFileVersion, actualOutputPath, restoreHandler.isParkedDestination(),
                restoreHandler.isRenamedFile());
    }

    /**
     * Reports completion with no output path and without touching the redirected or renamed
     * counters.
     */
    public void fileRestoreDone(SecureFileVersion secureFileVersion) {
        fileRestoreDone(secureFileVersion, null, false, false);
    }

    /**
     * Counts the file in the stats, then copies byte and file counts into the job. Totals only
     * grow: if the job expects 10 files and the stats now count 12, the job becomes 12, but at 8
     * it stays 10. Directories never add to the redirected or renamed counts. The file id becomes
     * the job's lastRestoreFileId. With no job, nothing is recorded.
     */
    @SuppressWarnings("null")
    private void fileRestoreDone(SecureFileVersion secureFileVersion, String actualOutputPath, boolean parked,
            boolean renamed) {
        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob != null) {

            if (!secureFileVersion.isDirectory()) {
                if (parked) {
                    remoteRestoreStats.incrementRedirectedFileCount();
                }
                if (renamed) {
                    remoteRestoreStats.incrementRenamedFileCount();
                }
            }
            remoteRestoreStats.fileRestoreDone(secureFileVersion);
            restoreJob.setNumBytesRestored(remoteRestoreStats.getNumBytesRestored());
            restoreJob.setNumFilesRestored(remoteRestoreStats.getNumFilesRestored());
            if (remoteRestoreStats.getNumFilesToRestore() > restoreJob.getNumFilesToRestore()) {
                restoreJob.setNumFilesToRestore(remoteRestoreStats.getNumFilesToRestore());
            }
            if (remoteRestoreStats.getNumBytesToRestore() > restoreJob.getNumBytesToRestore()) {
                restoreJob.setNumBytesToRestore(remoteRestoreStats.getNumBytesToRestore());
            }
            IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreDone");
            backupClient.sendEvent(new FileRestoreDoneEvent(backupClient, fileVersion, actualOutputPath));
            log.debug("Updating lastRestoreFileId fileId={}", secureFileVersion.getFileId());
            restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        } else {
            log.debug("{} The restore instructions have been cleared...skipping - {}", backupClient.getIdPair(),
                    secureFileVersion);
        }
    }

    /**
     * All Throwables are caught because, with scheduleWithFixedDelay, an exception escaping the
     * task would suppress every later run.
     */
    public void checkServerHealth() {
        try {
            // Only the start timeout applies while starting or waiting for the tool. In any other
            // state the start time is reset to 0, so the next startup is timed afresh.
            if (isInRestoreState(RestoreState.STARTING) || isInRestoreState(RestoreState.INTERNAL_STOPPED)) {
                this.checkRestoreStartTimeout();
                return;
            } else {
                this.restoreStartWaitTime = 0L;
            }
            if (isInRestoreState(RestoreState.NOT_RESTORING)) {
                return;
            }
            // Example with the default 900 s: if the last event was 901 s ago, the restore is
            // stopped. Without a connection, a server error for session -1
            // (STOP_ANY_SESSION_TIMESTAMP) is posted, which finalizes whatever job is set.
            if (this.backupClient.isConnected()) {
                long timeSinceLastEvent = getTimeSinceLastEvent();
                if (timeSinceLastEvent > Config.RESTORE_TIMEOUT.getMillis()) {
                    Duration durationSinceLastEvent = Duration.ofMillis(timeSinceLastEvent);
                    this.log
                            .warn(
                                    "Timed out waiting for server while restoring.  durationSinceLastEvent={}, restoreTimeoutSec={}",
                                    durationSinceLastEvent, Config.RESTORE_TIMEOUT.getValue(TimeUnit.SECONDS));
                    stopRestore(false);
                }
            } else {
                this.log.warn("BackupClient is not connected");
                this.restoreStateMachine.processEvents(new RestoreServerErrorStateEvent(false, -1L));
            }
        } catch (Throwable t) {
            this.log.warn("An unexpected exception occurred during server health check", t);
        }
    }

    /**
     * When no start time is recorded, the first call only records it. Example with 3600 s: the
     * check at exactly 3,600,000 ms still passes because the test is <=, and the next check past
     * it sets the error delay and stops the restore. The start time is not cleared here, because
     * the next health check clears it once the state leaves STARTING or INTERNAL_STOPPED.
     */
    private void checkRestoreStartTimeout() {
        final long now = Time.getNowInMillis();
        if (restoreStartWaitTime == 0L) {
            restoreStartWaitTime = now;
            return;
        }
        long timeStartingUp = now - restoreStartWaitTime;
        if (timeStartingUp <= Config.RESTORE_START_TIMEOUT.getMillis()) {
            return;
        }
        log
                .warn(
                        "Timed out waiting for the restore to start; giving up so backup can run. durationStartingUp={}, restoreStartTimeoutSec={}",
                        Duration.ofMillis(timeStartingUp), Config.RESTORE_START_TIMEOUT.getValue(TimeUnit.SECONDS));
        RestoreJob job = getRestoreJob();
        if (job != null) {
            job.setErrorDelay();
        }
        stopRestore(false);
    }

    @Override
    public String toString() {
        return "BackupClientRestoreDelegate ["
                + "restoreEnv=" + restoreEnv
                + ", selectedForRestore=" + selectedForRestore
                + ", remoteRestoreStats=" + remoteRestoreStats
                + ", pendingRestoresCount=" + pendingFinishRestore.size()
                + "]";
    }

    /**
     * Each call pairs an event and the current state with the callback to run and the state to
     * move to. A callback's returned follow-up event is then handled from the new state. An event
     * never registered for a state has no callback here.
     */
    private void initializeEventStateMachine() {
        // @formatter:off
        // Stop requested
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.NOT_RESTORING, this::stopRestoreImpl, RestoreState.NOT_RESTORING);
        // Server stopped
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.NOT_RESTORING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        // Server Error
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.NOT_RESTORING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        // Old events
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.NOT_RESTORING, this::ignoreRestoreEventImpl, RestoreState.NOT_RESTORING);
        // In idle, restore-tool events are ignored, but stop, server-stopped and server-error
        // events still run their callbacks. A late stop therefore still finalizes a job that was
        // set.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.NOT_RESTORING, this::ignoreRestoreEventImpl, RestoreState.NOT_RESTORING);
        // Start restore
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.NOT_RESTORING, this::startRestoreImpl, RestoreState.STARTING);
        // Shutdown is allowed from every state. Each shutdown runs shutdownRestoreImpl once, and
        // in SHUTDOWN it is ignored.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.NOT_RESTORING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);
        // A start that fails before or after tool checks records every path as a tool timeout and
        // returns to idle.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.STARTING, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.STARTING, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);

        // A server stop or error while starting finalizes the job through restoreStoppedImpl,
        // without any file work.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.STARTING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.STARTING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);

        // If startRestoreImpl finds the tool not ready, the machine parks in INTERNAL_STOPPED
        // until HAVE_RESTORE_TOOL or RESTORE_TOOL_FAILED arrives.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.STARTING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPED);
        // Stays in STARTING after sending the start message. Only the server's RESTORE_STARTED
        // moves on to RESTORING.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.STARTING, this::sendStartRestoreMessageImpl, RestoreState.STARTING);
        // Server restore started
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.STARTING, this::ignoreRestoreEventImpl, RestoreState.STARTING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_STARTED, RestoreState.STARTING, this::restoreStartedImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.STARTING, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.STARTING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);
        // Restoring
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.RESTORING, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        // The per-file cycle: FILE_STARTED, then FILE_DATA_RECEIVED repeated, then
        // FILE_DOWNLOAD_COMPLETE queues the handler for finishing.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.RESTORING, this::fileRestoreStartedImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.RESTORING, this::restoreBackupDataImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.RESTORING, this::fileDownloadCompleteImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.RESTORING, this::ignoreRestoreEventImpl, RestoreState.RESTORING);
        // Losing the tool mid-restore asks the server to stop, then waits in INTERNAL_STOPPING for
        // its acknowledgement.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.RESTORING, this::stopServerRestoreImpl, RestoreState.INTERNAL_STOPPING);
        // When the server stops during RESTORING, all data has arrived, so the queued files are
        // finished instead of finalizing at once.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.RESTORING, this::allDownloadsCompleteImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.RESTORING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.RESTORING, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.RESTORING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);
        // A single file failure leaves the restore running. The failure was already reported by
        // restoreFileDownloadGetNextEvent.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_RESTORE_FAILED, RestoreState.RESTORING, this::ignoreRestoreEventImpl, RestoreState.FILE_RESTORE_FAILED);
        // exclusively for testing
        restoreStateMachine.registerTransitionCallback(RestoreEvent.DEBUG_MANUALLY_PROCESS_PENDING_RESTORES, RestoreState.RESTORING, this::manuallyProcessPendingFinishRestoresImpl, RestoreState.RESTORING);

        // Restore Failure
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.FILE_RESTORE_FAILED, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        // The next file starts normally and returns the machine to RESTORING.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.FILE_RESTORE_FAILED, this::fileRestoreStartedImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.FILE_RESTORE_FAILED, this::ignoreRestoreEventImpl, RestoreState.FILE_RESTORE_FAILED);
        // The failed file's completion is not queued, since its handler was already closed. The
        // machine simply resumes RESTORING.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.FILE_RESTORE_FAILED, this::ignoreRestoreEventImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.FILE_RESTORE_FAILED, this::ignoreRestoreEventImpl, RestoreState.FILE_RESTORE_FAILED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.FILE_RESTORE_FAILED, this::stopServerRestoreImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.FILE_RESTORE_FAILED, this::allDownloadsCompleteImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.FILE_RESTORE_FAILED, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.FILE_RESTORE_FAILED, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.FILE_RESTORE_FAILED, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);

        // Downloads complete
        restoreStateMachine.registerTransitionCallback(RestoreEvent.ALL_RESTORES_COMPLETE, RestoreState.ALL_DOWNLOADS_COMPLETE, this::allRestoresComplete, RestoreState.NOT_RESTORING);
        // A tool or restore failure here fails every queued file with a tool timeout, then
        // completes through ALL_RESTORES_COMPLETE.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::failPendingRestoresImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::failPendingRestoresImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        // A stop here skips the server, because it has already stopped sending. The job is
        // finalized as not completed.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::cleanupStoppedRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::ignoreRestoreEventImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.ALL_DOWNLOADS_COMPLETE, this::ignoreRestoreEventImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        // When the tool arrives, the pending queue is drained again.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.ALL_DOWNLOADS_COMPLETE, this::allDownloadsCompleteImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::ignoreRestoreEventImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.ALL_DOWNLOADS_COMPLETE, this::ignoreRestoreEventImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);

        // INTERNAL_STOPPING
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.INTERNAL_STOPPING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        // After the server acknowledges the internal stop, queued files are finished if the tool
        // is ready. Example: the follow-up HAVE_RESTORE_TOOL is handled in INTERNAL_STOPPED, which
        // moves to STARTING with another HAVE_RESTORE_TOOL, and that sends a new start message.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.INTERNAL_STOPPING, this::evaluateServerStoppedImpl, RestoreState.INTERNAL_STOPPED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        // Files are still opened, so their handlers exist, but their data and completions are
        // ignored. evaluateServerStoppedImpl later closes the current handler.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.INTERNAL_STOPPING, this::fileRestoreStartedImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.INTERNAL_STOPPING, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.INTERNAL_STOPPING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);
        // INTERNAL_STOPPED
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.INTERNAL_STOPPED, this::evaluateServerStoppedImpl, RestoreState.STARTING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.INTERNAL_STOPPED, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.INTERNAL_STOPPED, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPED);
        // Stopping while no server restore is running only needs local cleanup.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.INTERNAL_STOPPED, this::cleanupStoppedRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.INTERNAL_STOPPED, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.INTERNAL_STOPPED, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);
        // user stop requested
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.STOPPING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.STOPPING, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.STOPPING, this::ignoreRestoreEventImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_STARTED, RestoreState.STOPPING, this::ignoreRestoreEventImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.STOPPING, this::fileRestoreStartedImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.STOPPING, this::restoreBackupDataImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.STOPPING, this::fileDownloadCompleteImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_RESTORE_FAILED, RestoreState.STOPPING, this::ignoreRestoreEventImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.STOPPING, this::ignoreRestoreEventImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.STOPPING, this::ignoreRestoreEventImpl, RestoreState.STOPPING);
        // A repeated stop reruns stopRestoreImpl. Once STOP_SERVER_TIMEOUT has passed since the
        // first request, this ends the wait without the server.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.STOPPING, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.STOPPING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);
        // shutdown requested
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_STARTED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        // In SHUTDOWN the stop and server-stop callbacks still run, so the job is finalized, but
        // the state never leaves SHUTDOWN.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.SHUTDOWN, this::stopRestoreImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.SHUTDOWN, this::restoreStoppedImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.SHUTDOWN, this::restoreStoppedImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.ALL_RESTORES_COMPLETE, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        // @formatter:on
    }

    boolean isInRestoreState(RestoreState expectedState) {
        return restoreStateMachine.isInState(expectedState);
    }

    /**
     * Builds a handler from the current restoreEnv. Called only from fileRestoreStartedImpl after
     * the job was found.
     */
    RestoreHandler newRestoreHandler(SecureFileVersion secureFileVersion) {
        return new RestoreHandler(metadataServices, restoreEnv, secureFileVersion);
    }

    AgentRestoreEnv newAgentRestoreEnv(IBackupEntity backupEntity, RestoreJob restoreJob,
            RestoreLocationSettings restoreLocation) {
        return new AgentRestoreEnv(backupEntity, restoreJob, restoreLocation);
    }

    public boolean isSelectedForRestore() {
        return selectedForRestore.get();
    }

    int getPendingRestoresCount() {
        return pendingFinishRestore.size();
    }

    RestoreHandler getRestoreHandler() {
        return restoreHandler;
    }

    /**
     * Lets executor tasks such as doSendStartRestoreMessage post events into the machine from
     * their own thread.
     */
    void sendStateEvent(Event<RestoreEvent> event) {
        restoreStateMachine.processEvents(event);
    }

    private void resetRestoreStats() {
        remoteRestoreStats = new RestoreStats(backupClient.getSourceId(), backupClient.getTargetId(),
                backupClient.isBackupClient());
    }

    /**
     * Keeps the atomic flag and the current stats object in step. A stats object created later by
     * resetRestoreStats does not receive the earlier value.
     */
    private void setSelectedForRestore(boolean selectedForRestore) {
        this.selectedForRestore.set(selectedForRestore);
        this.remoteRestoreStats.setSelectedForRestore(selectedForRestore);
    }

    /**
     * The body of the periodic keep-alive task. When the job is gone, it cancels its own future
     * without interrupting and sends nothing.
     */
    private void sendRestoreStats() {
        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob == null) {
            log.info("Cannot send restore stats, no active restore job found.");
            if (this.restoreKeepAliveTask != null) {
                this.restoreKeepAliveTask.cancel(false);
            }
            return;
        }
        log.debug("Sending restore stats keep-alive for restore job={}", restoreJob);

        RestoreMessages.BackupAgentKeepAliveMessage.Builder builder = RestoreMessages.BackupAgentKeepAliveMessage.newBuilder();
        // The job is wrapped as a SecureRestoreJob and converted to its v3 proto before sending.
        builder.setSecureRestoreJob(BackupV3ProtoAdapter.toProto(SecureRestoreJob.wrap(restoreJob)));
        sendProto(ProtoFactory.wrapMessage(builder.build()), restoreJob);
    }

    /**
     * Send failures are only logged. No retry is made, and the state machine is not told.
     */
    private void sendProto(IMessage msg, RestoreJob restoreJob) {
        try {
            backupClient.sendMessage(msg);
        } catch (MessageException e) {
            log.info("Failed to send {} message. {}, {}", msg.getActualMessageClass().getSimpleName(), e.getMessage(),
                    restoreJob);
        }
    }

    // State transition callback functions

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> stopRestoreImpl(Event<RestoreEvent> event) {
        // The first request records its time. Later requests within STOP_SERVER_TIMEOUT fall
        // through and send the stop again. Example with 900 s: a request at 0 s sends a stop, one
        // at 600 s sends another, and one at 901 s returns a local server-stopped event. The time
        // is reset only in restoreStoppedImpl.
        if (event instanceof RestoreStopRequestedStateEvent stopRequestedEvent) {
            if (this.timeStopRequested == UNSET_TIME_STOP_REQUEST) {
                this.timeStopRequested = Time.getNowInMillis();
                log.info("stopRestore(): idPair={}, selectedForRestore={}, event={}, timeStopRequested={}",
                        backupClient.getIdPair(), this.selectedForRestore, event, this.timeStopRequested);
            } else if (Time.getNowInMillis() - this.timeStopRequested > Config.STOP_SERVER_TIMEOUT.getMillis()) {
                log.info(
                        "stopRestore(): Timed out waiting for server to respond to stop request; idPair={}, selectedForRestore={}, event={}",
                        backupClient.getIdPair(), this.selectedForRestore, event);
                return Optional.of(new RestoreServerStoppedStateEvent(false, Long.valueOf(STOP_ANY_SESSION_TIMESTAMP)));
            }

            // Nothing was started on the server for this client, so the stop completes locally for
            // any session.
            if (!isSelectedForRestore()) {
                log.info("stopRestore(): Not selected for restore; idPair={}, event={}", backupClient.getIdPair(),
                        event);
                return Optional.of(new RestoreServerStoppedStateEvent(false, Long.valueOf(STOP_ANY_SESSION_TIMESTAMP)));
            }
            // isRemoteRestoring checks both the stats and the state. A restore that is neither is
            // finished locally.
            if (!this.isRemoteRestoring()) {
                log.info(
                        "stopRestore(): Stop restore requested but NOT restoring; idPair={}, selectedForRestore={}, event={}",
                        backupClient.getIdPair(), this.selectedForRestore, event);
                return Optional.of(new RestoreServerStoppedStateEvent(false, Long.valueOf(STOP_ANY_SESSION_TIMESTAMP)));
            }

            RestoreJob restoreJob = getRestoreJob();
            if (restoreJob != null) {
                log.info(
                        "stopRestore(): Cancel restore job; idPair={}, selectedForRestore={}, event={}, restoreJob={}",
                        backupClient.getIdPair(), this.selectedForRestore, event, restoreJob);
                // Marks the job canceled only when the caller asked for a cancel. A timeout stop
                // passes false.
                restoreJob.setCanceled(stopRequestedEvent.canceled);
            }

            // The message itself goes through stopServerRestoreImpl, which sends it asynchronously
            // when connected.
            return stopServerRestoreImpl(event);
        }
        // Reached when STOP_REQUESTED is posted as a bare Event instead of a
        // RestoreStopRequestedStateEvent.
        throw new IllegalArgumentException("stopRestoreImpl called with invalid event: " + event.toString());
    }

    /**
     * Runs the stop logic for its side effects and discards its result. It then always returns a
     * server-stopped event for any session, so the job is finalized in SHUTDOWN without waiting
     * for the server.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> shutdownRestoreImpl(Event<RestoreEvent> event) {
        stopRestoreImpl(new RestoreStopRequestedStateEvent(false));
        return Optional.of(new RestoreServerStoppedStateEvent(false, Long.valueOf(STOP_ANY_SESSION_TIMESTAMP)));
    }

    /**
     * Finishes a stop locally, as not completed and for any session, in states where no server
     * restore is running.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> cleanupStoppedRestoreImpl(Event<RestoreEvent> event) {
        return Optional.of(new RestoreServerStoppedStateEvent(false, Long.valueOf(STOP_ANY_SESSION_TIMESTAMP)));
    }

    /**
     * Actually start the restore.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> startRestoreImpl(Event<RestoreEvent> event) {
        // Recording the start time here starts the STARTING timeout at once, instead of at the
        // next health check. A missing job fails the start. A client already selected leaves the
        // event with no follow-up and stays in STARTING.
        this.restoreStartWaitTime = Time.getNowInMillis();
        RestoreJob restoreJob = getRestoreJob();
        log.info("startRestore(): idPair={}, selectedForRestore={}, restoreJob={}", backupClient.getIdPair(),
                selectedForRestore, restoreJob);
        if (restoreJob == null) {
            log.info("BackupClient MISSING restore job when trying to start restore! {}", backupClient.getIdPair());
            return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
        } else if (selectedForRestore.get()) {
            log.info("BackupClient restore already started. {}", backupClient.getIdPair());
            return Optional.empty();
        }

        // Every return from here on sets the matching end mark first.
        restoreJob.getInstrumentationStats().setStartRestoreStart();

        StringBuilder sb = new StringBuilder();
        // Both checks run before the test, with no short-circuit, so sb collects the reasons from
        // both for the log.
        final boolean jobAvailable = restoreJob.isAvailable(sb);
        final boolean targetAvailable = isAvailableToRestore(restoreJob, sb);
        if (!jobAvailable || !targetAvailable) {
            log.info("startRestore not available - {}", sb);
            restoreJob.getInstrumentationStats().setStartRestoreEnd();
            // A not-canceled stop from STARTING runs stopRestoreImpl. Since the client is not yet
            // selected, that returns a server-stopped event for any session, which finalizes the
            // job.
            return Optional.of(new RestoreStopRequestedStateEvent(false));
        }
        // make sure license is valid
        ILicense lic = backupClient.getBackupManager().getLicense();
        // Either RESTORE_2 or BACKUP_2 is enough to restore.
        if (!lic.isAuthorized(Permissions.Backup.RESTORE_2) && !lic.isAuthorized(Permissions.Backup.BACKUP_2)) {
            log.info("DENIED! Unable to start restore. {} No permission: {}", backupClient.getIdPair(),
                    Permissions.Backup.RESTORE_2);
            restoreJob.getInstrumentationStats().setStartRestoreEnd();
            return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
        } else if (backupClient.isCloud() && backupClient.getSourceId() == restoreJob.getSourceId() && !lic
                .isAuthorized(Permissions.Backup.HOSTED_2)) {
            log
                    .info("DENIED! Unable to restore from CPC. {} No permission: {}", backupClient.getIdPair(),
                            Permissions.Backup.HOSTED_2);
            // The job is cleared before failing. forceFailRestoreImpl then finds no job and
            // finalizes with STOP_ANY_SESSION_TIMESTAMP, and restoreStoppedImpl has no job to
            // complete.
            clearRestoreJob();
            restoreJob.getInstrumentationStats().setStartRestoreEnd();
            return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
        }

        // stop any current backups
        backupClient.stopBackup(BackupStopCode.RESTORING);

        // A restore still reported as running is asked to stop before this one is marked selected.
        if (isRemoteRestoring()) {
            stopRestore(false);
        }
        setSelectedForRestore(true);

        // Fresh stats are made after selection, so setSelectedForRestore(true) updated the
        // previous stats object, not this one.
        resetRestoreStats();
        remoteRestoreStats.setRestoreId(restoreJob.getRestoreId());

        // Without a ready tool, the tool is requested and WAIT_FOR_RESTORE_TOOL parks the machine
        // in INTERNAL_STOPPED. With a ready tool, HAVE_RESTORE_TOOL sends the start message.
        if (!isReadyForRestore()) {
            log.info("Waiting for restore tool to start");
            requestRestoreTool();
            restoreJob.getInstrumentationStats().setStartRestoreEnd();
            return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
        } else {
            restoreJob.getInstrumentationStats().setStartRestoreEnd();
            return Optional.of(new Event<>(RestoreEvent.HAVE_RESTORE_TOOL));
        }
    }

    /**
     * Records every path of every restore group as RESTORE_TOOL_TIMED_OUT in fresh stats, then
     * finalizes the job as completed. Example: two groups with 3 and 2 paths give 5 problem
     * results. It returns no follow-up, and the registered target state is NOT_RESTORING.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> forceFailRestoreImpl(Event<RestoreEvent> event) {
        log.info("forceFailRestoreImpl");
        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob != null) {
            this.resetRestoreStats();

            // All paths are reported as timed out
            this.remoteRestoreStats.init(restoreJob);
            restoreJob
                    .getRestoreGroups()
                    .forEach(
                            g -> g.getPathSet().getAllPaths()
                                    .forEach(p -> this.getRemoteRestoreStats()
                                            .addProblemResult(
                                                    new RestoreResult(RestoreResult.ResultCode.RESTORE_TOOL_TIMED_OUT,
                                                            p.getSafePath()),
                                                    true)));
        }

        // When no job is set, the stop is made for any session. The boxed value is unboxed into
        // the long.
        long sessionTimestamp = restoreJob == null ? Long.valueOf(STOP_ANY_SESSION_TIMESTAMP) : restoreJob
                .getSessionTimestamp();
        restoreStoppedImpl(new RestoreServerStoppedStateEvent(true, sessionTimestamp));
        return Optional.empty();
    }

    /**
     * Does the work on the background executor so the state-machine thread is not blocked. It
     * returns no follow-up, since the server's RESTORE_STARTED or a posted RESTORE_FAILED advances
     * the machine.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> sendStartRestoreMessageImpl(Event<RestoreEvent> event) {
        RestoreJob restoreJob = getRestoreJob();
        backgroundExecutor.submit(() -> {
            // If the totals to restore are not known yet, count them in the background
            if (restoreJob.getNumFilesToRestore() == 0 && restoreJob.getNumBytesToRestore() == 0) {
                this.totalsAccumulator = new RestoreTotalsAccumulator(restoreJob, this.remoteRestoreStats,
                        this.backupClient, this.backgroundExecutor);
                this.totalsAccumulator.start();
            }

            doSendStartRestoreMessage(restoreJob);
        });

        return Optional.empty();
    }

    /**
     * Any failure while sending posts RESTORE_FAILED. From STARTING that leads to
     * forceFailRestoreImpl.
     */
    private void doSendStartRestoreMessage(RestoreJob restoreJob) {
        try {
            log.info("Sending start restore message {}, job={}", backupClient.getIdPair(), restoreJob);
            backupClient.sendStartRestoreMessage(restoreJob);
        } catch (MessageException e) {
            log.info("Failed to send start restore message. {}, {}", e.getMessage(), restoreJob);
            sendStateEvent(new Event<>(RestoreEvent.RESTORE_FAILED));
        } catch (Exception e) {
            log.warn("Problem starting remote restore!", e);
            sendStateEvent(new Event<>(RestoreEvent.RESTORE_FAILED));
        }
    }

    /**
     * Partial file contents are ignored. Only contents that report done are passed to the
     * accumulator.
     */
    public void updateRestoreJobTotals(BackupQueryData query, FileContents fileContents) {
        // Only complete the totals once the file contents are done
        if (this.totalsAccumulator != null && fileContents.isDone()) {
            this.totalsAccumulator.complete(query, fileContents);
        }
    }

    /**
     * Checks the client's not-ready code, if any, against BackupNotReadyRules, telling the rules
     * whether the job restores another source's files. When unavailable, it appends, for example,
     * " SKIP RESTORE(CODE) - target=1234567". The {1,number,#} pattern prints the id without
     * grouping separators.
     */
    private boolean isAvailableToRestore(RestoreJob restoreJob, StringBuilder sb) {
        boolean available = true;
        String reason = null;

        // the job's source differs from this client's source when restoring another computer's files
        final boolean restoringRelated = (restoreJob.getSourceId() != backupClient.getSourceId());
        final BackupNotReadyCode notReadyCode = backupClient.getBackupNotReadyCode();

        if (notReadyCode != null) {
            boolean ok =
                    BackupNotReadyRules
                            .isOkForRestore(notReadyCode, restoringRelated, backupClient.isThisComputer());

            if (!ok) {
                reason = notReadyCode.toString();
                available = false;
            }
        }

        if (!available) {
            sb.append(MessageFormat.format(" SKIP RESTORE({0}) - target={1,number,#}", reason, backupClient
                    .getTargetId()));
        }

        return available;
    }

    /**
     * Fills the stats from the job and announces the start. The keep-alive is scheduled only when
     * none is active, with zero initial delay, so the first keep-alive is sent at once.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> restoreStartedImpl(Event<RestoreEvent> event) {
        log.info("restoreStarted {}", this);
        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob == null) {
            log.warn("RESTORE JOB MISSING in restoreStarted()! {}", this);
            return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
        }
        restoreJob.getInstrumentationStats().setStartTime();

        remoteRestoreStats.init(restoreJob);

        log.info("-->> Remote Restore STARTED! {}, {}, {}", backupClient.getIdPair(), remoteRestoreStats
                .toProgressString(), restoreJob);
        backupClient.sendEvent(new RestoreStartedEvent(backupClient, restoreJob));

        if (this.restoreKeepAliveTask == null || this.restoreKeepAliveTask.isCancelled()) {
            this.restoreKeepAliveTask = backgroundExecutor.scheduleWithFixedDelay(this::sendRestoreStats, 0,
                    Config.RESTORE_KEEPALIVE_INTERVAL.getValue(), Config.RESTORE_KEEPALIVE_INTERVAL
                            .getDefinedUnit());
        }
        return Optional.empty();
    }

    /**
     * When connected, the stop message is sent asynchronously with no follow-up, and the server's
     * restoreStopped moves the machine on. A messaging failure is only logged, so a later stop
     * request or timeout must finish the stop. Other exceptions post a server-stopped event. When
     * not connected, a stop for the job's session is returned at once.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> stopServerRestoreImpl(Event<RestoreEvent> event) {
        log.trace("stopServerRestoreImpl event={}", event);
        final RestoreJob restoreJob = getRestoreJob();
        if (this.backupClient.isConnected()) {
            backgroundExecutor.submit(() -> {
                try {
                    log.trace("sending stop restore message");
                    this.backupClient.sendStopRestoreMessage(restoreJob);
                } catch (MessageException e) {
                    log.info("Failed to send stop restore message. {}, {}", e.getMessage(), restoreJob);
                } catch (Exception e) {
                    log.warn("Problem stopping remote restore!", e);
                    sendStateEvent(new RestoreServerStoppedStateEvent(false, Long.valueOf(STOP_ANY_SESSION_TIMESTAMP)));
                }
            });
            return Optional.empty();
        } else {
            log.trace("Not connected");
            long sessionTimestamp = restoreJob == null ? STOP_ANY_SESSION_TIMESTAMP : restoreJob.getSessionTimestamp();
            return Optional.of(new RestoreServerStoppedStateEvent(false, sessionTimestamp));
        }
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> restoreStoppedImpl(Event<RestoreEvent> event) {
        if (event instanceof RestoreServerStoppedStateEvent restoreStoppedEvent) {
            // Resetting the time means the next stop request starts a new STOP_SERVER_TIMEOUT
            // window.
            this.timeStopRequested = UNSET_TIME_STOP_REQUEST;
            int pendingSize = pendingFinishRestore.size();
            if (pendingSize > 0) {
                log.warn("restoreStopped called with {} outstanding finishRestore operations", pendingSize);
            }
            // Closes and drops the current handler and every queued handler. Files whose download
            // finished but were never finished are abandoned.
            clearPendingRestores();
            log.trace("restoreStopped: all restores complete");

            RestoreJob job = getRestoreJob();
            // Example: with job session 7, a stop for 7 or for -1 finalizes the job. A stop for 5
            // skips the rest and only clears handlers.
            if (job != null
                    && (job.getSessionTimestamp() == restoreStoppedEvent.sessionTimestamp.longValue() || restoreStoppedEvent.sessionTimestamp
                            .longValue() == STOP_ANY_SESSION_TIMESTAMP)) {

                log.trace("restoreStopped {}", this);
                RestoreStats rs = this.remoteRestoreStats;
                job
                        .setCompleted(restoreStoppedEvent.completed, rs.getProblemCount(), rs
                                .getFailedChecksumCount());

                // Pushes the job's resume time forward. The SimpleDateFormat is created per call,
                // since that class is not thread-safe.
                if (restoreStoppedEvent.error) {
                    job.setErrorDelay();
                    long resumeTime = job.getResumeTime();
                    SimpleDateFormat timeFormat = new SimpleDateFormat("MM.dd.yy HH:mm:ss");
                    log.info("Remote restore stopped due to error, delaying resume time until after {}", timeFormat
                            .format(resumeTime));
                }

                // Both flags are read before remoteRestoreStats.stopped(job) updates the stats, so
                // they describe the restore as it was before this stop.
                boolean alreadyStopped = remoteRestoreStats.isStopped();
                boolean restoreStarted = remoteRestoreStats.isRestoring();
                remoteRestoreStats.stopped(job);

                job.getInstrumentationStats().setStopTime();
                log.info("-->> Remote Restore {}! {}, {}, {}", job.isCompleted() ? "COMPLETED" : "STOPPED",
                        backupClient.getIdPair(), remoteRestoreStats.toProgressString(), job);
                // The stopped event and message go out only when the stats were not already
                // stopped.
                if (!alreadyStopped) {
                    backupClient.sendEvent(new RestoreStoppedEvent(backupClient, remoteRestoreStats, job,
                            restoreStarted));
                    RestoreMessages.BackupClientRestoreStoppedMessage.Builder builder = RestoreMessages.BackupClientRestoreStoppedMessage.newBuilder();
                    builder.setSecureRestoreJob(BackupV3ProtoAdapter.toProto(SecureRestoreJob.wrap(job)));
                    sendProto(ProtoFactory.wrapMessage(builder.build()), job);
                }

                if (this.restoreKeepAliveTask != null && !this.restoreKeepAliveTask.isCancelled()) {
                    this.restoreKeepAliveTask.cancel(false);
                }

                // Must run before clearRestoreJob, because releaseRestoreToolProxy needs the
                // environment and job to find the user name and returns early without them.
                this.releaseRestoreToolProxy(null);
                this.clearRestoreJob();
                SystemProperties.gc(backupClient.getLogPrefix() + ".restoreStopped");
            }
            // Runs even when the session did not match, so a handler left open by an aborted file
            // is always closed.
            if (this.restoreHandler != null) {
                log.trace("restoreStoppedImpl: clearing restoreHandler");
                this.restoreHandler.close();
                this.restoreHandler = null;
            }
            return Optional.empty();
        }

        throw new IllegalArgumentException("restoreStoppedImpl called with invalid event: " + event.toString());
    }

    /**
     * Completed is true, and the job's own session is used, so the completion is not skipped as a
     * stale stop.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> allRestoresComplete(Event<RestoreEvent> event) {
        RestoreJob job = getRestoreJob();
        return restoreStoppedImpl(new RestoreServerStoppedStateEvent(true, job == null ? Long
                .valueOf(STOP_ANY_SESSION_TIMESTAMP) : job.getSessionTimestamp()));
    }

    /**
     * Decrypts the file version, updates the current-file stats, and makes a new handler the
     * current one. Any exception is stored as the handler's result, if the handler exists, and
     * restoreFileDownloadGetNextEvent then chooses the follow-up from that result.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> fileRestoreStartedImpl(Event<RestoreEvent> event) {
        if (event instanceof RestoreFileStartedStateEvent fileRestoreStartedEvent) {
            SecureFileVersion secureFileVersion = fileRestoreStartedEvent.secureFileVersion;
            short ruleId = fileRestoreStartedEvent.ruleId;
            int numBlocks = fileRestoreStartedEvent.numBlocks;
            RestoreMetadata restoreMetadata = fileRestoreStartedEvent.restoreMetadata;

            RestoreJob restoreJob = getRestoreJob();
            log
                    .trace(
                            "startRestoreBackupFile(): idPair={}, secureFileVersion={}, ruleId={}, numBlocks={}, restoreMetadata={}",
                            backupClient.getIdPair(), secureFileVersion, ruleId, numBlocks, restoreMetadata);
            if (restoreJob != null) {
                RestoreHandler handler = null;
                try {
                    FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());

                    long numSourceBytes = fileVersion.getVersion().getSourceLength();
                    remoteRestoreStats.setCurrentFile(fileVersion, numSourceBytes);
                    // Clearing the previous handler stops late data for the earlier file from
                    // being written once a new file begins.
                    this.lastRestoreHandler = null;
                    handler = newRestoreHandler(secureFileVersion);
                    this.restoreHandler = handler;

                    IBackupRule rule = BackupRuleFactory.getRuleById(ruleId);

                    handler.initRestoreFile(fileVersion, numBlocks, restoreMetadata, rule);

                    // A file with no blocks gets no data messages. A data event with null data
                    // lets the handler finish, and restoreBackupDataImpl skips the stats update
                    // for null data.
                    if (numBlocks == 0) {
                        log
                                .trace(
                                        "fileRestoreStarted(): No blocks.  Finished restore, targetId={}, restoreOutputFile={}",
                                        backupClient.getTargetId(), handler.getRestoreOutputFile());
                        // no file data follows; finish the file through the data received path
                        return Optional.of(new RestoreFileDataReceivedStateEvent(null));
                    }
                } catch (Exception e) {
                    log.warn("{} Exception starting file restore! e={}", backupClient.getIdPair(), e.getMessage(), e);
                    if (handler != null) {
                        handler.setRestoreResult(new RestoreResult(e, handler.getOriginalRestoreFileName()));
                    }
                }

                return restoreFileDownloadGetNextEvent();
            } else {
                // The handler is not created when the job is gone, so later data for this file
                // finds no handler.
                log.debug("{} Restore job or env have been cleared...skipping - secureFileVersion={}",
                        backupClient.getIdPair(), secureFileVersion);
                return Optional.empty();
            }
        }

        throw new IllegalArgumentException("fileRestoreStartedImpl called with invalid event: " + event.toString());
    }

    /**
     * Falls back to the secure version, cast to IFileVersion, when no job is set or decryption
     * fails. Callers get a value either way.
     */
    private IFileVersion decryptFileVersionForRestore(SecureFileVersion secureFileVersion, String msg) {

        Object result = secureFileVersion;

        try {
            RestoreJob restoreJob = getRestoreJob();
            if (restoreJob != null) {
                result = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
            }
        } catch (CryptoException e) {
            log.warn("{} CryptoException decrypting secure file version: {}, {}", backupClient.getIdPair(), msg,
                    secureFileVersion, e);
        }
        return (IFileVersion) result;
    }

    /**
     * Writes to the current handler, or failing that to the last completed one, for data that
     * arrives after its download finished. Stats and transfer rates update only for non-null data
     * whose result is absent or OK. Only data for the current handler leads to a follow-up event.
     */
    @GuardedBy("this.restoreStateMachine")
    protected Optional<Event<RestoreEvent>> restoreBackupDataImpl(Event<RestoreEvent> event) {
        if (event instanceof RestoreFileDataReceivedStateEvent restoreFileDataReceivedEvent) {
            RestoreHandler handler = this.restoreHandler;

            if (handler == null) {
                handler = this.lastRestoreHandler;
            }
            if (handler == null) {
                log.warn("{} restoreBackupDataImpl called with null restoreHandler; ignoring backup data",
                        backupClient.getIdPair());
                return Optional.empty();
            }

            final BackupData backupData = restoreFileDataReceivedEvent.backupData;
            log.trace("{} restoreBackupData(): backupData={}", backupClient.getIdPair(), backupData);
            try {
                handler.restoreBackupData(backupData);
                Optional<RestoreResult> restoreResult = handler.getRestoreResult();
                if (backupData != null && (restoreResult.isEmpty() || restoreResult.get().isOk())) {
                    ISession session = this.backupClient.getSession();
                    this.remoteRestoreStats.restoreBackupData(backupData);
                    this.remoteRestoreStats.setReceiveRateInBytesPerSec(session.getAverageReadRateInBytesPerSec());
                    this.remoteRestoreStats.setSendRateInBytesPerSec(session.getAverageWriteRateInBytesPerSec());
                }
            } catch (Exception e) {
                // The exception becomes the handler's result, so restoreFileDownloadGetNextEvent
                // reports the file as failed.
                log.infoWithDebugStack("Problem restoring! backupData={} e={}", e, backupData, e.getMessage());
                handler.setRestoreResult(new RestoreResult(e, handler.getOriginalRestoreFileName()));
            }
            if (handler == this.restoreHandler) {
                return restoreFileDownloadGetNextEvent();
            } else {
                return Optional.empty();
            }
        }
        throw new IllegalArgumentException("restoreBackupDataImpl called with invalid event: " + event.toString());
    }

    /**
     * Queues the finished handler. If the tool is not ready, it requests the tool, and
     * WAIT_FOR_RESTORE_TOOL from RESTORING asks the server to stop.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> fileDownloadCompleteImpl(Event<RestoreEvent> event) {
        addPendingFinishRestore();
        if (!isReadyForRestore()) {
            requestRestoreTool();
            return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
        }
        return Optional.empty();
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> allDownloadsCompleteImpl(Event<RestoreEvent> event) {
        // All server responses have been received; finish the pending restores once the restore tool is available
        stopBackgroundProcessing();

        if (!isReadyForRestore()) {
            log.info("All downloads complete; Waiting for restore tool");
            requestRestoreTool();
            return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
        }

        // stopBackgroundProcessing left the exit flag set. Without this reset,
        // processPendingFinishRestores would return at once.
        postProcessingThreadShouldExit = false;
        log.info("processing pending restores");

        boolean restoreToolSucceeded = false;
        try {
            restoreToolSucceeded = processPendingFinishRestores(false);
        } catch (Throwable t) {
            log.warn("Unexpected exception during restore", t);
        }
        // False means a handler needs the restore tool. RESTORE_FAILED in ALL_DOWNLOADS_COMPLETE
        // then fails every remaining file with a tool timeout.
        if (!restoreToolSucceeded) {
            return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
        }

        // With an empty queue, the job is finalized as completed. Otherwise there is no follow-up,
        // and a later HAVE_RESTORE_TOOL retries.
        if (pendingFinishRestore.isEmpty()) {
            return Optional.of(new Event<>(RestoreEvent.ALL_RESTORES_COMPLETE));
        }

        return Optional.empty();
    }

    @GuardedBy("this.restoreStateMachine")
    Optional<Event<RestoreEvent>> ignoreRestoreEventImpl(Event<RestoreEvent> event) {
        // noop
        return Optional.empty();
    }

    /**
     * Drops the current and last handlers, so a partial file is abandoned. It then finishes queued
     * files if the tool is ready. The follow-up is RESTORE_TOOL_FAILED when the job is gone,
     * WAIT_FOR_RESTORE_TOOL when the tool is missing or a file still needs it, and
     * HAVE_RESTORE_TOOL when all pending work finished.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> evaluateServerStoppedImpl(Event<RestoreEvent> event) {
        stopBackgroundProcessing();
        if (restoreHandler != null) {
            log.trace("evaluateServerStoppedImpl: clearing restoreHandler");
            this.restoreHandler.close();
            this.restoreHandler = null;
        }
        this.lastRestoreHandler = null;

        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob == null) {
            log.warn("restoreJob cleared");
            return Optional.of(new Event<>(RestoreEvent.RESTORE_TOOL_FAILED));
        }

        if (!isReadyForRestore()) {
            log.trace("evaluateServerStoppedImpl: Waiting for restore-tool");
            requestRestoreTool();
            return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
        }

        // stopBackgroundProcessing left the exit flag set, and the drain loop would not run
        // without this reset.
        postProcessingThreadShouldExit = false;
        boolean pendingRestoresComplete = processPendingFinishRestores(false);

        if (!pendingRestoresComplete) {
            log.trace("evaluateServerStoppedImpl: Could not complete pending restores");
            return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
        }
        return Optional.of(new Event<>(RestoreEvent.HAVE_RESTORE_TOOL));
    }

    /**
     * Works only with a RestoreToolFileUtilityService. The proxy is cleared first, then requested
     * per user name. The callback stores the proxy and posts HAVE_RESTORE_TOOL, or
     * RESTORE_TOOL_FAILED when it receives null. A proxy returned at once is stored directly.
     */
    private void requestRestoreTool() {
        AgentRestoreEnv env = this.restoreEnv;
        if (env == null) {
            log.info("Restore environement cleared");
            return;
        }
        RestoreJob restoreJob = env.getRestoreJob();
        if (restoreJob == null) {
            log.info("Restore job cleared");
            return;
        }
        String userName = restoreJob.getUserName();
        log.debug("Requesting restore tool");
        final ARestoreFileUtilityService fileUtilityService = env.getRestoreFileUtilityService();
        if (!(fileUtilityService instanceof RestoreToolFileUtilityService restoreToolFileUtilityService)) {
            log
                    .warn("Unexpected attempt to start a restore tool with incompatable FileUtilityService");
            return;
        }
        // Clearing the old proxy makes the service wait for the new proxy.
        restoreToolFileUtilityService.setRestoreToolProxy(null);
        RestoreToolProxy restoreToolProxy =
                backupClient.getBackupManager().getRestoreToolProxy(userName, proxy -> {
                    restoreToolFileUtilityService.setRestoreToolProxy(proxy);
                    if (proxy == null) {
                        restoreStateMachine.processEvents(new Event<>(RestoreEvent.RESTORE_TOOL_FAILED));
                    } else {
                        restoreStateMachine.processEvents(new Event<>(RestoreEvent.HAVE_RESTORE_TOOL));
                    }
                });
        if (restoreToolProxy != null) {
            log.debug("restore tool already exists");
        } else {
            log.debug("requested new restore tool");
        }
        restoreToolFileUtilityService.setRestoreToolProxy(restoreToolProxy);
    }

    @GuardedBy("this.restoreStateMachine")
    private void releaseRestoreToolProxy(RestoreToolProxy oldProxy) {
        AgentRestoreEnv env = this.restoreEnv;
        if (env == null) {
            log.info("Restore environment cleared");
            return;
        }
        RestoreJob job = env.getRestoreJob();
        if (job == null) {
            log.info("Restore job cleared");
            return;
        }
        String userName = job.getUserName();
        BackupManager backupManager = env.getBackupEntity().getBackupManager();
        if (backupManager == null || userName == null) {
            return;
        }
        backupManager.resetRestoreToolProxy(userName, oldProxy);
    }

    @GuardedBy("this.restoreStateMachine")
    private void resetRestoreToolProxy(RestoreToolProxy oldProxy) {
        releaseRestoreToolProxy(oldProxy);
        requestRestoreTool();
    }

    /**
     * Marks every queued file as a tool timeout instead of finishing it, reports each one, and
     * always completes through ALL_RESTORES_COMPLETE.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> failPendingRestoresImpl(Event<RestoreEvent> event) {
        stopBackgroundProcessing();

        // Reset because stopBackgroundProcessing left the exit flag set.
        postProcessingThreadShouldExit = false;
        processPendingFinishRestores(true);
        return Optional.of(new Event<>(RestoreEvent.ALL_RESTORES_COMPLETE));
    }

    /**
     * Works from the head of the queue. A handler whose result says the tool failed stays at the
     * head for a retry, the proxy is released, and false is returned. Every other handler is
     * removed and reported. True means the queue emptied or the exit flag was raised.
     */
    private boolean processPendingFinishRestores(boolean setTimeoutError) {
        while (!postProcessingThreadShouldExit && !pendingFinishRestore.isEmpty()) {
            RestoreHandler handler = pendingFinishRestore.getFirst();
            log.debug("Post processing file {} (originalFileName={}, tempFileName={})",
                    handler.getRestoreOutputFile(), handler.getOriginalRestoreFileName(), handler
                            .getTempFile());
            if (setTimeoutError) {
                RestoreResult restoreResult =
                        new RestoreResult(RestoreResult.ResultCode.RESTORE_TOOL_TIMED_OUT, handler
                                .getOriginalRestoreFileName());
                handler.setRestoreResult(restoreResult);
            } else {
                // finishRestore sets the handler's result, which is read just after.
                handler.finishRestore();
            }
            Optional<RestoreResult> restoreResult = handler.getRestoreResult();
            if (restoreResult.isPresent() && restoreResult.get().isProblemRestoreToolFailed()) {
                log.debug("finishRestore needs a restore tool");
                releaseRestoreToolProxy(null);
                return false;
            }
            log.debug("finishRestore completed");
            // Removed only after its result is known, so a handler that needs the tool is still
            // queued for the next pass.
            pendingFinishRestore.remove(handler);
            restoreFileComplete(handler);
        }
        return true;
    }

    /**
     * Turns a finished handler's result into a report. No result or a failure is reported as
     * failed, OK as done, and skipped-existing or unsupported as skipped. The handler is always
     * closed afterwards.
     */
    private void restoreFileComplete(RestoreHandler restoreHandler) {
        if (restoreHandler == null) {
            log.debug("No result for restored file; missing restore handler.");
            return;
        }
        Optional<RestoreResult> restoreResult = restoreHandler.getRestoreResult();
        if (restoreResult.isEmpty()) {
            log.debug("No result for restored file; failing restore.  file={}",
                    restoreHandler.getRestoreOutputFile());
            fileRestoreFailed(restoreHandler);
        } else {
            File restoreOutputFile = restoreHandler.getRestoreOutputFile();
            log.trace("{} restoreFileComplete(): Restore done. restoreOutputFile={}, restoreResult={}",
                    backupClient.getIdPair(), restoreOutputFile, restoreResult);

            if (restoreResult.get().isOk()) {
                fileRestoreDone(restoreHandler);
            } else if (restoreResult.get().isSkippedExistingFile() || restoreResult.get()
                    .isSkippingUnsupportedFile()) {
                fileRestoreSkipped(restoreHandler.getSecureFileVersion(), restoreResult.get());
            } else {
                fileRestoreFailed(restoreHandler);
            }
        }
        restoreHandler.close();
    }

    /**
     * Only unsupported-file skips are counted. Existing-file skips are not counted here. Like a
     * completed file, the skipped file's id becomes the job's lastRestoreFileId.
     */
    private void fileRestoreSkipped(SecureFileVersion secureFileVersion, RestoreResult restoreResult) {
        if (restoreResult.isSkippingUnsupportedFile()) {
            remoteRestoreStats.incrementSkippedUnsupportedFileCount();
            log
                    .info("Skipped OS-specific metadata not applicable to destination: {}", restoreResult
                            .getOutputPath());
        }

        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob != null) {
            IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreSkipped");
            backupClient.sendEvent(new FileRestoreSkippedEvent(backupClient, fileVersion));
            log.debug("Updating lastRestoreFileId fileId={} (skipped)", secureFileVersion.getFileId());
            restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        } else {
            log.debug("{} The restore instructions have been cleared...ignoring skip - {}", backupClient
                    .getIdPair(), secureFileVersion);
        }
    }

    /**
     * Return the next state machine event in the file restore flow depending on the state of the current file being
     * restored.
     */
    private Optional<Event<RestoreEvent>> restoreFileDownloadGetNextEvent() {
        // With no result yet, more data is expected and there is no follow-up. OK and skipped
        // results give FILE_DOWNLOAD_COMPLETE and keep the handler for the queue. A tool failure
        // gives WAIT_FOR_RESTORE_TOOL. Any other result is reported as failed and gives
        // FILE_RESTORE_FAILED. In both non-OK cases the handler is closed and dropped.
        RestoreHandler handler = restoreHandler;
        if (handler == null) {
            return Optional.empty();
        }

        Optional<RestoreResult> maybeRestoreResult = handler.getRestoreResult();
        Optional<Event<RestoreEvent>> event = Optional.empty();

        if (maybeRestoreResult.isPresent()) {
            RestoreResult restoreResult = maybeRestoreResult.get();
            File restoreOutputFile = handler.getRestoreOutputFile();
            log.trace("{} restoreFileDownloadGetNextEvent(): Restore done. restoreOutputFile={}, restoreResult={}",
                    backupClient.getIdPair(), restoreOutputFile, restoreResult);

            if (restoreResult.isOk() || restoreResult.isSkippedExistingFile() || restoreResult
                    .isSkippingUnsupportedFile()) {
                event = Optional.of(new Event<>(RestoreEvent.FILE_DOWNLOAD_COMPLETE));
            } else {
                if (restoreResult.isProblemRestoreToolFailed()) {
                    event = Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
                } else {
                    log.warn("{} Error restoring file {}({}) result={}", backupClient.getIdPair(), handler
                            .getOriginalRestoreFileName(), restoreOutputFile != null ? restoreOutputFile
                                    .getAbsolutePath() : "<NULL OUTPUT FILE>", restoreResult);

                    fileRestoreFailed(handler);
                    event = Optional.of(new Event<>(RestoreEvent.FILE_RESTORE_FAILED));
                }

                log.trace("restoreFileDownloadGetNextEvent: clearing restoreHandler");
                handler.close();
                // Cleared only if still current, since the local copy was taken at entry.
                if (this.restoreHandler == handler) {
                    this.restoreHandler = null;
                }
            }
        }
        return event;
    }

    /**
     * Stops the background thread first so it cannot touch handlers while they are closed. It then
     * closes the current handler and every queued one under the queue's monitor.
     */
    @GuardedBy("this.restoreStateMachine")
    private void clearPendingRestores() {
        stopBackgroundProcessing();
        synchronized (pendingFinishRestore) {
            if (restoreHandler != null) {
                File outputFile = restoreHandler.getRestoreOutputFile();
                log.info("In progress restore canceled. file={}", outputFile != null ? outputFile
                        .getAbsolutePath() : "<NULL OUTPUT FILE>");
                restoreHandler.close();
                restoreHandler = null;
            }
            lastRestoreHandler = null;
            int pendingRestoreCount = pendingFinishRestore.size();
            // Example: 3 gives "3 pending restores canceled", while 1 and 0 use the singular form.
            log.info("{} pending restore{} canceled", pendingRestoreCount, pendingRestoreCount > 1 ? "s" : "");
            for (RestoreHandler handler : pendingFinishRestore) {
                handler.close();
            }
            pendingFinishRestore.clear();
        }
    }

    /**
     * Created lazily by addPendingFinishRestore and replaced whenever the previous one is no
     * longer alive.
     */
    private Thread postProcessingThread = null;
    /**
     * Read by the background loop and the drain loop on every iteration. It is volatile so a
     * change from the state-machine thread is seen by the other thread.
     */
    private volatile boolean postProcessingThreadShouldExit = false;

    /**
     * Drains the queue on the state-machine thread with the background thread stopped, then leaves
     * the exit flag raised.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> manuallyProcessPendingFinishRestoresImpl(Event<RestoreEvent> event) {
        stopBackgroundProcessing();
        log.debug("Stopping background thread for testing.  pending size={}", pendingFinishRestore.size());

        postProcessingThreadShouldExit = false;

        processPendingFinishRestores(false);

        // make sure the background thread does not get spooled up while testing
        postProcessingThreadShouldExit = true;
        return Optional.empty();
    }

    /*
     * A way to cause the background processing thread (which processes the pendingFinishRestores list) to exit
     */
    @GuardedBy("this.restoreStateMachine")
    private void stopBackgroundProcessing() {
        // Raises the flag, wakes the thread from its timed wait, and joins it. A thread busy in
        // finishRestore exits after the current handler. The flag stays raised, so callers that
        // drain afterwards reset it first.
        if (postProcessingThread != null && postProcessingThread.isAlive()) {
            try {
                postProcessingThreadShouldExit = true;
                synchronized (pendingFinishRestore) {
                    pendingFinishRestore.notify();
                }
                postProcessingThread.join();
            } catch (InterruptedException e) {
                log.warn("Exception while waiting for post processing thread", e);
            }
        }
    }

    /**
     * Example: if the last event was at 1,000 ms and it is now 61,000 ms, this returns 60,000.
     */
    public long getTimeSinceLastEvent() {
        long now = Time.getNowInMillis();
        return now - this.restoreStateMachine.getLastEventTime();
    }

    /**
     * This method spools up a thread to process the finishRestore operations for the handlers in the queue.
     */
    @GuardedBy("this.restoreStateMachine")
    private void addPendingFinishRestore() {
        // Moves the current handler to the tail of the queue and keeps it as lastRestoreHandler
        // for trailing data. It wakes the worker, and logs at sizes 100, 200 and so on, but not at
        // 201. A worker is created if none is alive, and it is started after the monitor is
        // released.
        if (restoreHandler == null) {
            log.warn("{} addPendingFinishRestore called with null restoreHandler", backupClient.getIdPair());
            return;
        }
        boolean started = false;
        synchronized (pendingFinishRestore) {
            pendingFinishRestore.add(restoreHandler); // add this restore operation to the list that will be processed
            log.trace("addPendingFinishRestore: clearing restoreHandler");
            pendingFinishRestore.notify();
            this.lastRestoreHandler = restoreHandler;
            this.restoreHandler = null;
            long size = pendingFinishRestore.size();
            if (size % 100 == 0) {
                log.info("Pending restores list has {} entries", size);
            }
            if (postProcessingThread == null || !postProcessingThread.isAlive()) {
                postProcessingThreadShouldExit = false;
                postProcessingThread = new Thread(new ProcessPendingRestoresThread());
                started = true;
            }
        }
        if (started) {
            postProcessingThread.setDaemon(true);
            postProcessingThread.start();
        }
    }

    /**
     * Until told to exit, drains the queue whenever the tool is ready. It then waits up to one
     * second or until notified. A false return for a missing tool is ignored, and the next pass
     * retries.
     */
    class ProcessPendingRestoresThread implements Runnable {
        @Override
        public void run() {
            while (!postProcessingThreadShouldExit) {
                if (isReadyForRestore()) {
                    processPendingFinishRestores(false);
                }

                try {
                    synchronized (pendingFinishRestore) {
                        pendingFinishRestore.wait(1000);
                    }
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        }
    }
}
