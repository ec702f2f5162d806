/*
 * Runs the agent side of a remote restore. Public calls from the backup client and message
 * handlers become RestoreEvent objects, which are fed to an EventStateMachine. Its registered
 * callbacks do the work and may return a follow-on event. A restore goes from a job being set,
 * through license, availability and restore-tool checks, to a start message and then per-file
 * start, data and download-complete events. Each downloaded file is queued in pendingFinishRestore
 * and finished by a daemon post-processing thread, or by the state machine callbacks once the
 * server stops. A single-thread scheduled executor runs the periodic health check, the keep-alive
 * sender and the outgoing start and stop messages. The pending list doubles as the lock and
 * wait/notify monitor shared with the post-processing thread.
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
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.handler.AgentRestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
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
import com.renrilin.protos.shared.v3.RestoreMessages.BackupAgentKeepAliveMessage;
import com.renrilin.protos.shared.v3.RestoreMessages.BackupClientRestoreStoppedMessage;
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
import java.io.IOException;
import java.text.MessageFormat;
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

public class BackupClientRestoreDelegate {
    private final Logger log;

    /**
     * Sentinel session timestamp. restoreStoppedImpl treats a stop event carrying it as matching
     * whatever job is current, so synthesized stop events clean up regardless of which server
     * session they answer.
     */
    static final long STOP_ANY_SESSION_TIMESTAMP = -1;
    /**
     * Marks that no stop request is outstanding. stopRestoreImpl records the time of the first
     * request, so every repeated request is measured against that first one until
     * restoreStoppedImpl resets it.
     */
    private static final long UNSET_TIME_STOP_REQUEST = -1;

    private final IBackupClient backupClient;
    /**
     * Holds the current job and its file utility service; null means no job. Methods copy it into
     * a local first, so a concurrent clearRestoreJob between the null check and the use cannot
     * change the value they work on.
     */
    private AgentRestoreEnv restoreEnv = null;
    /**
     * Set true only after startRestoreImpl passes every check. While it is true, a further start
     * request is ignored. It is cleared together with the job in clearRestoreJob.
     */
    private final AtomicBoolean selectedForRestore = new AtomicBoolean(false);
    private final IMetadataServices metadataServices;
    /**
     * Replaced by resetRestoreStats in the constructor, on each accepted start and in
     * forceFailRestoreImpl, so it is never null after construction. Its alreadyStopped state
     * decides whether restoreStoppedImpl reports a stop.
     */
    private RestoreStats remoteRestoreStats;
    /**
     * Wall-clock millis of the first unanswered stop request, or UNSET_TIME_STOP_REQUEST.
     */
    private long timeStopRequested = UNSET_TIME_STOP_REQUEST;
    /**
     * Handlers whose download has finished but whose finishRestore step has not yet succeeded,
     * processed first-in first-out from index 0. The list object is also the monitor for
     * wait/notify with ProcessPendingRestoresThread, and iteration over it must hold its lock.
     */
    protected final List<RestoreHandler> pendingFinishRestore = Collections.synchronizedList(new LinkedList<>());

    /**
     * Main path: NOT_RESTORING, STARTING, RESTORING (briefly FILE_RESTORE_FAILED after a bad
     * file), ALL_DOWNLOADS_COMPLETE, then back to NOT_RESTORING. INTERNAL_STOPPING and
     * INTERNAL_STOPPED cover losing the restore tool mid-restore, and STOPPING follows a stop
     * request. Every transition registered from SHUTDOWN stays in SHUTDOWN.
     */
    public enum RestoreState {
        NOT_RESTORING,
        STARTING,
        RESTORING,
        /**
         * Entered after a single file fails. Data still arriving for that file is ignored until
         * the next file starts or a download completes.
         */
        FILE_RESTORE_FAILED,
        ALL_DOWNLOADS_COMPLETE,
        /**
         * The restore tool was lost while downloading: a stop was sent to the server and the
         * machine waits for SERVER_STOPPED, then for a new tool in INTERNAL_STOPPED.
         */
        INTERNAL_STOPPING,
        INTERNAL_STOPPED,
        STOPPING,
        SHUTDOWN;
    }

    /**
     * Events needing data travel as subclasses of Event (stop requested, server stopped or error,
     * file started, data received). Callbacks that need that data check the subclass with
     * instanceof and throw IllegalArgumentException for a bare Event.
     */
    public enum RestoreEvent {
        RESTORE_REQUESTED,
        RESTORE_STARTED,
        FILE_STARTED,
        FILE_DATA_RECEIVED,
        FILE_RESTORE_FAILED,
        FILE_DOWNLOAD_COMPLETE,
        WAIT_FOR_RESTORE_TOOL,
        RESTORE_TOOL_FAILED,
        HAVE_RESTORE_TOOL,
        ALL_RESTORES_COMPLETE,
        STOP_REQUESTED,
        SERVER_STOPPED,
        SERVER_ERROR,
        RESTORE_FAILED,
        SHUTDOWN_REQUESTED,
        /**
         * Registered only for RESTORING. It drains the pending list on the caller's thread instead
         * of the post-processing thread.
         */
        DEBUG_MANUALLY_PROCESS_PENDING_RESTORES;
    }

    /**
     * Starts in NOT_RESTORING. Its transitions are all registered in the constructor before the
     * health check is scheduled, and its last event time drives the idle timeout in
     * checkServerHealth.
     */
    EventStateMachine<RestoreEvent, RestoreState> restoreStateMachine = new EventStateMachine<>(RestoreState.NOT_RESTORING);

    /**
     * Handler for the file currently being downloaded. fileRestoreStartedImpl creates it;
     * addPendingFinishRestore hands it to the pending list and nulls the field. Failure and stop
     * paths close it and null it.
     */
    private RestoreHandler restoreHandler;

    /**
     * ThreadFactoryBuilder replaces %d with a per-factory counter.
     */
    private static final String RESTORE_DELEGATE_THREAD_NAME = "restore-background-executor-%d";

    /**
     * One daemon thread, so the health check, keep-alives and start/stop sends run one at a time
     * and never keep the JVM alive. Guava's listening decorator wraps the plain scheduled
     * executor.
     */
    private static ScheduledExecutorService CreateDefaultBackgroundExecutor() {
        return MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat(RESTORE_DELEGATE_THREAD_NAME).setDaemon(true).build()));
    }


    private final ScheduledExecutorService backgroundExecutor;
    /**
     * At most one keep-alive schedule is active: restoreStartedImpl creates it only when none
     * exists or the previous one was cancelled.
     */
    private ScheduledFuture<?> restoreKeepAliveTask = null;

    public BackupClientRestoreDelegate(IBackupClient backupClient) {
        this(backupClient, MetadataServices.getInstance());
    }

    public BackupClientRestoreDelegate(IBackupClient backupClient, IMetadataServices metadataServices) {
        this(backupClient, metadataServices, CreateDefaultBackgroundExecutor());
    }

    /**
     * Stats are reset and transitions are registered before the health check is scheduled. The
     * first check runs after one full interval, for example 30 seconds with the default, and then
     * one interval after each run ends.
     */
    public BackupClientRestoreDelegate(IBackupClient backupClient, IMetadataServices metadataServices,
        ScheduledExecutorService backgroundExecutor) {
        this.backupClient = backupClient;
        this.metadataServices = metadataServices;
        resetRestoreStats();
        initializeEventStateMachine();
        this.log = LoggerFactory.getLogger(BackupClientRestoreDelegate.class, backupClient.getLogPrefix());

        this.backgroundExecutor = backgroundExecutor;
        this.backgroundExecutor.scheduleWithFixedDelay(this::checkServerHealth,
            Config.SERVER_HEALTH_CHECK_INTERVAL.getValue(),
            Config.SERVER_HEALTH_CHECK_INTERVAL.getValue(),
            Config.SERVER_HEALTH_CHECK_INTERVAL.getDefinedUnit());
    }

    /**
     * Only drops the job and selection; the executor keeps running until shutdownRestore.
     */
    public void close() {
        clearRestoreJob();
    }

    public RestoreStats getRemoteRestoreStats() {
        return remoteRestoreStats;
    }

    /**
     * True while the stats report restoring or while the state machine is anywhere but
     * NOT_RESTORING, which includes SHUTDOWN.
     */
    public boolean isRemoteRestoring() {
        return remoteRestoreStats.isRestoring() || !restoreStateMachine.isInState(RestoreState.NOT_RESTORING);
    }

    public boolean hasRestoreJob() {
        return getRestoreJob() != null;
    }

    /**
     * False when there is no job environment; otherwise the answer comes from the environment's
     * file utility service.
     */
    private boolean isReadyForRestore() {
        AgentRestoreEnv env = this.restoreEnv;
        boolean result = env != null ? env.getRestoreFileUtilityService().isReadyForRestore() : false;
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
     * Any previous environment is overwritten, with a warning and no stop. When the client
     * requires a plan UID, group timestamps are filled in and the restore is requested at once.
     * Otherwise the job is only stored until startRestore is called.
     */
    public void setRestoreJob(final RestoreJob job) {
        if (this.restoreEnv != null) {
            log.warn("setRestoreJob: restoreJob already set");
        }
        this.restoreEnv = newAgentRestoreEnv(backupClient, job);

        if (!backupClient.isPlanUidRequired()) {
            // No-op
        }
        else {
            job.ensureAllGroupsHaveTimestamp();
            startRestore();
        }
    }

    /**
     * Unselects first, which also updates the stats, then drops the environment. Afterwards
     * getRestoreJob returns null, which every callback treats as "job cleared".
     */
    private void clearRestoreJob() {
        setSelectedForRestore(false);

        this.restoreEnv = null;
    }

    /**
     * The canceled flag is copied onto the job by stopRestoreImpl only when a real stop reaches
     * the server path.
     */
    public void stopRestore(boolean canceled) {
        restoreStateMachine.processEvents(new RestoreStopRequestedStateEvent(canceled));
    }

    /**
     * The state machine is told first, so cleanup callbacks can still queue their stop message.
     * ExecutorService.shutdown does not wait for running tasks, so the logged time covers only the
     * call.
     */
    public void shutdownRestore() {
        restoreStateMachine.processEvents(new Event<>(RestoreEvent.SHUTDOWN_REQUESTED));
        Stopwatch sw = new Stopwatch();
        this.backgroundExecutor.shutdown();
        log.info("Shutdown of background executor took {}ms", sw.getElapsed());
    }

    public void startRestore() {
        restoreStateMachine.processEvents(new Event<>(RestoreEvent.RESTORE_REQUESTED));
    }

    /**
     * Server confirmation of the start; a RESTORING transition is registered for it only from
     * STARTING.
     */
    public void restoreStarted() {
        restoreStateMachine.processEvents(new Event<>(RestoreEvent.RESTORE_STARTED));
    }

    /**
     * error selects SERVER_ERROR over SERVER_STOPPED. The session timestamp lets
     * restoreStoppedImpl skip stops for another session: with a job at 1000, an event with 900
     * leaves the job untouched, while STOP_ANY_SESSION_TIMESTAMP matches it.
     */
    public void restoreStopped(boolean completed, boolean error, long sessionTimestamp) {
        if (error) {
            restoreStateMachine.processEvents(
                new RestoreServerErrorStateEvent(completed, sessionTimestamp));
        }
        else {
            restoreStateMachine.processEvents(
                new RestoreServerStoppedStateEvent(completed, Long.valueOf(sessionTimestamp)));
        }
    }

    /**
     * Pushes the job's next attempt back with setErrorDelay, then reports an incomplete, non-error
     * stop for the job's own session. Without a job nothing happens.
     */
    public void restoreNotReady() {
        log.trace("restoreNotReady {}", this);
        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob != null) {
            restoreJob.setErrorDelay();
            restoreStopped(false, false, restoreJob.getSessionTimestamp());
        }
    }

    public void fileRestoreStarted(SecureFileVersion secureFileVersion, short ruleId, int numBlocks,
        RestoreMetadata restoreMetadata) {
        restoreStateMachine.processEvents(new RestoreFileStartedStateEvent(
            secureFileVersion, ruleId, numBlocks, restoreMetadata));
    }

    /**
     * Prefers the handler's decrypted version when it has one; otherwise the secure version is
     * decrypted by the overload below.
     */
    public void fileRestoreFailed(RestoreHandler handler) {
        if (handler.getFileVersion() != null) {
            fileRestoreFailed(handler.getFileVersion(), handler.getRestoreResult());
        }
        else {
            fileRestoreFailed(handler.getSecureFileVersion(), handler.getRestoreResult());
        }
    }

    public void fileRestoreFailed(SecureFileVersion secureFileVersion, Optional<RestoreResult> result) {
        IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreFailed");
        fileRestoreFailed(fileVersion, result);
    }

    /**
     * A missing result becomes UNKNOWN for the file's source path. The FileRestoreFailedEvent is
     * sent only when the stats accept the problem, that is when addProblemResult returns true.
     */
    public void fileRestoreFailed(IFileVersion fileVersion, Optional<RestoreResult> maybeRestoreResult) {
        log.warn("{} File restore failed! - secureFileVersion={}, result={}",
            backupClient.getIdPair(), fileVersion, maybeRestoreResult);
        final RestoreResult restoreResult =
            maybeRestoreResult.orElseGet(() -> new RestoreResult(RestoreResult.ResultCode.UNKNOWN,
                fileVersion.getBackupFile().getSourcePath()));
        if (remoteRestoreStats.addProblemResult(restoreResult, false)) {
            backupClient.sendEvent(new FileRestoreFailedEvent(backupClient, fileVersion));
        }
    }

    /**
     * Also used internally with null data for zero-block files, so the handler can finish an empty
     * file.
     */
    public void restoreBackupData(BackupData backupData) {
        restoreStateMachine.processEvents(new RestoreFileDataReceivedStateEvent(backupData));
    }

    public void fileRestoreDone(RestoreHandler restoreHandler) {
        SecureFileVersion secureFileVersion = restoreHandler.getSecureFileVersion();
        fileRestoreDone(secureFileVersion);
    }

    /**
     * The stats are updated first and their totals are copied onto the job, so the job's counts
     * always mirror the stats. If the job has been cleared, nothing is counted or reported.
     */
    public void fileRestoreDone(SecureFileVersion secureFileVersion) {
        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob != null) {
            this.remoteRestoreStats.fileRestoreDone(secureFileVersion);
            restoreJob.setNumBytesRestored(this.remoteRestoreStats.getNumBytesRestored());
            restoreJob.setNumFilesRestored(this.remoteRestoreStats.getNumFilesRestored());

            IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreDone");
            backupClient.sendEvent(new FileRestoreDoneEvent(backupClient, fileVersion));

            log.debug("Updating lastRestoreFileId fileId={}", secureFileVersion.getFileId());
            // Recorded after the done event has been sent.
            restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        }
        else {
            log.debug("{} The restore instructions have been cleared...skipping - {}",
                backupClient.getIdPair(), secureFileVersion);
        }
    }

    /**
     * Runs on the background executor. Throwable is caught because a scheduled fixed-delay task
     * that throws is not run again, which would end health checking.
     */
    public void checkServerHealth() {
        try
        {
            // no connection check if not restoring
            if (isInRestoreState(RestoreState.NOT_RESTORING)
                || isInRestoreState(RestoreState.STARTING)
                || isInRestoreState(RestoreState.INTERNAL_STOPPED)) {
                return;
            }

            if (backupClient.isConnected()) {
                long timeSinceLastEvent = getTimeSinceLastEvent();
                // With the default 900 seconds, a gap of 901000 ms since the state machine's last
                // event triggers a non-canceled stop; a gap of 899000 ms does nothing.
                if (timeSinceLastEvent > Config.RESTORE_TIMEOUT.getMillis()) {
                    Duration durationSinceLastEvent = Duration.ofMillis(timeSinceLastEvent);
                    log.warn("Timed out waiting for server while restoring.  durationSinceLastEvent={}, restoreTimeoutSec={}",
                        durationSinceLastEvent, Config.RESTORE_TIMEOUT.getValue(TimeUnit.SECONDS));
                    stopRestore(false);
                }
            }
            else {
                log.warn("BackupClient is not connected");
                // A lost connection becomes SERVER_ERROR with timestamp -1, which equals
                // STOP_ANY_SESSION_TIMESTAMP and so matches whatever job is current.
                restoreStateMachine.processEvents(new RestoreServerErrorStateEvent(false, -1));
            }
        }
        catch (Throwable t) {
            log.warn("An unexpected exception occurred during server health check", t);
        }
    }

    @Override
    public String toString() {
        return "BackupClientRestoreDelegate [restoreEnv=" + this.restoreEnv
            + ", selectedForRestore=" + this.selectedForRestore
            + ", remoteRestoreStats=" + this.remoteRestoreStats + ", pendingRestoresCount=" + pendingFinishRestore.size() + "]";
    }

    /**
     * Each registration maps an event, in a given current state, to a callback and a next state. A
     * callback's returned event is processed next, so several steps can chain from one public
     * call.
     */
    private void initializeEventStateMachine() {
        // In NOT_RESTORING, stop and server stop/error still run their callbacks so leftover job
        // state is cleaned up, and restore-tool notices are dropped. Only a restore request or
        // shutdown leaves this state.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.NOT_RESTORING, this::stopRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.NOT_RESTORING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.NOT_RESTORING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.NOT_RESTORING, this::ignoreRestoreEventImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.NOT_RESTORING, this::ignoreRestoreEventImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.NOT_RESTORING, this::startRestoreImpl, RestoreState.STARTING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.NOT_RESTORING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);


        // From STARTING, failures and server stops return to NOT_RESTORING, and waiting for a tool
        // parks the machine in INTERNAL_STOPPED. HAVE_RESTORE_TOOL sends the start message but
        // stays in STARTING until the server's RESTORE_STARTED moves it to RESTORING.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.STARTING, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.STARTING, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.STARTING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.STARTING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.STARTING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.STARTING, this::sendStartRestoreMessageImpl, RestoreState.STARTING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.STARTING, this::ignoreRestoreEventImpl, RestoreState.STARTING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_STARTED, RestoreState.STARTING, this::restoreStartedImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.STARTING, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.STARTING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);

        // RESTORING repeats FILE_STARTED, FILE_DATA_RECEIVED and FILE_DOWNLOAD_COMPLETE per file.
        // Losing the tool sends a stop and enters INTERNAL_STOPPING. A server stop means every
        // download arrived and moves to ALL_DOWNLOADS_COMPLETE, while a server error discards
        // everything.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.RESTORING, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);

        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.RESTORING, this::fileRestoreStartedImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.RESTORING, this::restoreBackupDataImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.RESTORING, this::fileDownloadCompleteImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.RESTORING, this::ignoreRestoreEventImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.RESTORING, this::stopServerRestoreImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.RESTORING, this::allDownloadsCompleteImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.RESTORING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);

        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.RESTORING, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.RESTORING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_RESTORE_FAILED, RestoreState.RESTORING, this::ignoreRestoreEventImpl, RestoreState.FILE_RESTORE_FAILED);
        // Drains pending finishes synchronously without leaving RESTORING.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.DEBUG_MANUALLY_PROCESS_PENDING_RESTORES, RestoreState.RESTORING, this::manuallyProcessPendingFinishRestoresImpl, RestoreState.RESTORING);

        // Data and completion for the failed file are ignored. The next FILE_STARTED begins a new
        // file and returns to RESTORING.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.FILE_RESTORE_FAILED, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.FILE_RESTORE_FAILED, this::fileRestoreStartedImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.FILE_RESTORE_FAILED, this::ignoreRestoreEventImpl, RestoreState.FILE_RESTORE_FAILED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.FILE_RESTORE_FAILED, this::ignoreRestoreEventImpl, RestoreState.RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.FILE_RESTORE_FAILED, this::ignoreRestoreEventImpl, RestoreState.FILE_RESTORE_FAILED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.FILE_RESTORE_FAILED, this::stopServerRestoreImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.FILE_RESTORE_FAILED, this::allDownloadsCompleteImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.FILE_RESTORE_FAILED, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.FILE_RESTORE_FAILED, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.FILE_RESTORE_FAILED, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);

        // Only ALL_RESTORES_COMPLETE, a stop or shutdown leaves this state. Tool failures mark the
        // remaining pending files as timed out and then complete. A new tool reruns
        // allDownloadsCompleteImpl to resume the queue.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.ALL_RESTORES_COMPLETE, RestoreState.ALL_DOWNLOADS_COMPLETE, this::allRestoresComplete, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::failPendingRestoresImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_FAILED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::failPendingRestoresImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::cleanupStoppedRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::ignoreRestoreEventImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.ALL_DOWNLOADS_COMPLETE, this::ignoreRestoreEventImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.ALL_DOWNLOADS_COMPLETE, this::allDownloadsCompleteImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::ignoreRestoreEventImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.ALL_DOWNLOADS_COMPLETE, this::ignoreRestoreEventImpl, RestoreState.ALL_DOWNLOADS_COMPLETE);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.ALL_DOWNLOADS_COMPLETE, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);

        // Waits for the server to acknowledge the internal stop. File starts still create a
        // handler, but data and completions are dropped.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_ERROR, RestoreState.INTERNAL_STOPPING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.INTERNAL_STOPPING, this::evaluateServerStoppedImpl, RestoreState.INTERNAL_STOPPED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.INTERNAL_STOPPING, this::fileRestoreStartedImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.INTERNAL_STOPPING, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.INTERNAL_STOPPING, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.INTERNAL_STOPPING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);

        // A new tool runs evaluateServerStoppedImpl again and moves to STARTING, where the
        // returned HAVE_RESTORE_TOOL resends the start message. A tool failure or stop ends the
        // restore.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.INTERNAL_STOPPED, this::evaluateServerStoppedImpl, RestoreState.STARTING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.INTERNAL_STOPPED, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.INTERNAL_STOPPED, this::ignoreRestoreEventImpl, RestoreState.INTERNAL_STOPPED);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.INTERNAL_STOPPED, this::cleanupStoppedRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.INTERNAL_STOPPED, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.INTERNAL_STOPPED, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);

        // STOPPING still accepts file data and completions, so in-flight downloads reach the
        // pending list until the server stops. A repeated stop reruns stopRestoreImpl, which is
        // where STOP_SERVER_TIMEOUT is applied.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SERVER_STOPPED, RestoreState.STOPPING, this::restoreStoppedImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_TOOL_FAILED, RestoreState.STOPPING, this::forceFailRestoreImpl, RestoreState.NOT_RESTORING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.STOPPING, this::ignoreRestoreEventImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_STARTED, RestoreState.STOPPING, this::fileRestoreStartedImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DATA_RECEIVED, RestoreState.STOPPING, this::restoreBackupDataImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.FILE_DOWNLOAD_COMPLETE, RestoreState.STOPPING, this::fileDownloadCompleteImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.WAIT_FOR_RESTORE_TOOL, RestoreState.STOPPING, this::ignoreRestoreEventImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.HAVE_RESTORE_TOOL, RestoreState.STOPPING, this::ignoreRestoreEventImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.STOP_REQUESTED, RestoreState.STOPPING, this::stopRestoreImpl, RestoreState.STOPPING);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.SHUTDOWN_REQUESTED, RestoreState.STOPPING, this::shutdownRestoreImpl, RestoreState.SHUTDOWN);

        // Every event registered here keeps the machine in SHUTDOWN; stop and server events still
        // run their cleanup callbacks.
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_REQUESTED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
        restoreStateMachine.registerTransitionCallback(RestoreEvent.RESTORE_STARTED, RestoreState.SHUTDOWN, this::ignoreRestoreEventImpl, RestoreState.SHUTDOWN);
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
    }

    boolean isInRestoreState(RestoreState expectedState) {
        return restoreStateMachine.isInState(expectedState);
    }

    /**
     * Not private, so a subclass in this package can supply its own handler. The handler is bound
     * to the environment current at the moment of the call.
     */
    RestoreHandler newRestoreHandler(SecureFileVersion secureFileVersion) throws IOException {
        return new RestoreHandler(metadataServices, this.restoreEnv, secureFileVersion);
    }

    AgentRestoreEnv newAgentRestoreEnv(IBackupEntity backupEntity, RestoreJob restoreJob) {
        return new AgentRestoreEnv(backupEntity, restoreJob);
    }

    public boolean isSelectedForRestore() {
        return this.selectedForRestore.get();
    }

    int getPendingRestoresCount() {
        return pendingFinishRestore.size();
    }

    RestoreHandler getRestoreHandler() {
        return restoreHandler;
    }

    /**
     * Used by background executor tasks to feed results back into the state machine from their own
     * thread.
     */
    void sendStateEvent(Event<RestoreEvent> event) {
        this.restoreStateMachine.processEvents(event);
    }

    /**
     * A fresh stats object drops every previous count, problem result and stopped flag.
     */
    private void resetRestoreStats() {
        this.remoteRestoreStats = new RestoreStats(
            backupClient.getSourceId(),
            backupClient.getTargetId(),
            backupClient.isBackupClient());
    }

    private void setSelectedForRestore(boolean selected) {
        this.selectedForRestore.set(selected);
        this.remoteRestoreStats.setSelectedForRestore(selected);
    }

    /**
     * Keep-alive body, run immediately and then once per interval (60 seconds by default). It
     * reports the job to the server wrapped as a secure restore job.
     */
    private void sendRestoreStats() {
        RestoreJob job = getRestoreJob();
        if (job == null) {
            log.info("Cannot send restore stats, no active restore job found.");

            // Cancel the keep-alive task so this isn't logged over and over.
            if (restoreKeepAliveTask != null) {
                restoreKeepAliveTask.cancel(false);
            }
        }
        else {
            log.debug("Sending restore stats keep-alive for restore job={}", job);

            BackupAgentKeepAliveMessage.Builder builder =
                BackupAgentKeepAliveMessage.newBuilder();
            builder.setSecureRestoreJob(
                BackupV3ProtoAdapter.toProto(SecureRestoreJob.wrap(job)));
            sendProto(ProtoFactory.wrapMessage(builder.build()), job);
        }
    }

    /**
     * Send failures are only logged and never retried; callers carry on as if the message went
     * out.
     */
    private void sendProto(IMessage msg, RestoreJob job) {
        try {
            this.backupClient.sendMessage(msg);
        }
        catch (MessageException e) {
            log.info("Failed to send {} message. {}, {}",
                msg.getActualMessageClass().getSimpleName(), e.getMessage(), job);
        }
    }

    /**
     * Stops the active restore job.
     *
     * @return The next event to process or an empty Optional if this event should end the state transition.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> stopRestoreImpl(Event<RestoreEvent> event) {
        if (event instanceof RestoreStopRequestedStateEvent) {
            final RestoreStopRequestedStateEvent stopRequestedEvent = (RestoreStopRequestedStateEvent) event;

            log.info("stopRestore(): idPair={}, selectedForRestore={}, event={}",
                backupClient.getIdPair(), selectedForRestore, event);

            if (timeStopRequested == UNSET_TIME_STOP_REQUEST) {
                timeStopRequested = Time.getNowInMillis();
            }
            else if (Time.getNowInMillis() - timeStopRequested > Config.STOP_SERVER_TIMEOUT.getMillis()) {
                log.info("Timed out waiting for server to respond to stop request.");
                // Simulate server stopped event so we can clean up.
                return Optional.of(new RestoreServerStoppedStateEvent(false, STOP_ANY_SESSION_TIMESTAMP));
            }

            // When not selected or not restoring, there is nothing for the server to stop. The
            // synthesized event makes the next state's callback run the local cleanup directly.
            if (!isSelectedForRestore()) {
                log.info("Not selected for restore");
                // Simulate server stopped event so we can clean up.
                return Optional.of(new RestoreServerStoppedStateEvent(false, STOP_ANY_SESSION_TIMESTAMP));
            }

            if (!isRemoteRestoring()) {
                log.info("Stop restore requested but NOT restoring.");
                // Simulate server stopped event so we can clean up.
                return Optional.of(new RestoreServerStoppedStateEvent(false, STOP_ANY_SESSION_TIMESTAMP));
            }

            RestoreJob restoreJob = getRestoreJob();
            if (restoreJob != null) {
                restoreJob.setCanceled(stopRequestedEvent.canceled);
            }

            // Reuses the server-stop path, which either sends the stop asynchronously or
            // synthesizes the stop when disconnected.
            return stopServerRestoreImpl(event);
        }

        throw new IllegalArgumentException("stopRestoreImpl called with invalid event: " + event.toString());
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> shutdownRestoreImpl(Event<RestoreEvent> event) {
        stopRestoreImpl(new RestoreStopRequestedStateEvent(false));

        // spoof restore stopped event to leave things in a clean state.
        return Optional.of(new RestoreServerStoppedStateEvent(false, STOP_ANY_SESSION_TIMESTAMP));
    }


    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> cleanupStoppedRestoreImpl(Event<RestoreEvent> event) {
        return Optional.of(new RestoreServerStoppedStateEvent(false, STOP_ANY_SESSION_TIMESTAMP));
    }

    /**
     * The main method responsible for starting the restore process for a restore job.
     *
     * @return The next event to process or an empty Optional if this event should end the state transition.
     */
    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> startRestoreImpl(Event<RestoreEvent> event) {
        RestoreJob restoreJob = getRestoreJob();
        log.info("startRestore(): idPair={}, selectedForRestore={}, restoreJob={}",
            backupClient.getIdPair(), selectedForRestore, restoreJob);

        // Without a job, RESTORE_FAILED from STARTING runs forceFailRestoreImpl and returns to
        // NOT_RESTORING.
        if (restoreJob == null) {
            log.info("BackupClient MISSING restore job when trying to start restore! {}",
                backupClient.getIdPair());
            return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
        }

        // If already selected, ignore
        if (selectedForRestore.get()) {
            log.info("BackupClient restore already started. {}", backupClient.getIdPair());
            return Optional.empty();
        }

        // Every return after this line records the matching end time.
        restoreJob.getInstrumentationStats().setStartRestoreStart();

        StringBuilder sb = new StringBuilder();
        // Both checks run as separate statements, so sb collects the reasons from each even when
        // the first fails.
        boolean jobAvailable = restoreJob.isAvailable(sb);
        boolean targetAvailable = isAvailableToRestore(restoreJob, sb);
        if (jobAvailable && targetAvailable) {
            ILicense lic = backupClient.getBackupManager().getLicense();

            // Either RESTORE_2 or BACKUP_2 permits a restore; only both missing denies it.
            if (!lic.isAuthorized(Permissions.Backup.RESTORE_2)) {
                // Either the restore or the backup permission allows a restore.
                if (!lic.isAuthorized(Permissions.Backup.BACKUP_2)) {
                    log.info("DENIED! Unable to start restore. {} No permission: {}",
                        backupClient.getIdPair(), Permissions.Backup.RESTORE_2);
                    restoreJob.getInstrumentationStats().setStartRestoreEnd();
                    return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
                }
            }
            // A cloud target restoring its own source also needs HOSTED_2. This denial also clears
            // the job, unlike the general permission denial above.
            if (backupClient.isCloud() && backupClient.getSourceId() == restoreJob.getSourceId()) {
                if (!lic.isAuthorized(Permissions.Backup.HOSTED_2)) {
                    log.info("DENIED! Unable to restore from CPC. {} No permission: {}",
                        backupClient.getIdPair(), Permissions.Backup.HOSTED_2);
                    clearRestoreJob();
                    restoreJob.getInstrumentationStats().setStartRestoreEnd();
                    return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
                }
            }

            // Any running backup is stopped before the restore takes over.
            backupClient.stopBackup(BackupStopCode.RESTORING);

            if (isRemoteRestoring()) {
                stopRestore(false);
            }

            // Selection is set before the stats are recreated, and the new stats are tagged with
            // this job's restore id.
            setSelectedForRestore(true);

            resetRestoreStats();
            this.remoteRestoreStats.setRestoreId(restoreJob.getRestoreId());

            // Without a tool, WAIT_FOR_RESTORE_TOOL moves STARTING to INTERNAL_STOPPED. With one,
            // HAVE_RESTORE_TOOL stays in STARTING and sends the start message.
            if (!isReadyForRestore()) {
                log.info("Waiting for restore tool to start");
                requestRestoreTool();
                restoreJob.getInstrumentationStats().setStartRestoreEnd();
                return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
            }
            else {
                restoreJob.getInstrumentationStats().setStartRestoreEnd();
                return Optional.of(new Event<>(RestoreEvent.HAVE_RESTORE_TOOL));
            }
        }
        else {
            log.info("startRestore not available - {}", sb);

            restoreJob.getInstrumentationStats().setStartRestoreEnd();

            // An unavailable job becomes a stop request. From STARTING that runs stopRestoreImpl,
            // which finds nothing selected and synthesizes a server stop, and that stop returns
            // STOPPING to NOT_RESTORING.
            return Optional.of(new RestoreStopRequestedStateEvent(false));
        }
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> forceFailRestoreImpl(Event<RestoreEvent> event) {
        log.info("forceFailRestoreImpl");

        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob != null) {
            resetRestoreStats();

            // Add a problem result for each path in the restore job
            this.remoteRestoreStats.init(restoreJob);
            restoreJob.getRestoreGroups().forEach(
                restoreGroup -> restoreGroup.getPathSet().getAllPaths().forEach(
                    path -> getRemoteRestoreStats()
                        .addProblemResult(
                            new RestoreResult(RestoreResult.ResultCode.RESTORE_TOOL_TIMED_OUT, path.getSafePath()), true
                        )));
        }

        long sessionTimestamp = (restoreJob == null) ? STOP_ANY_SESSION_TIMESTAMP : restoreJob.getSessionTimestamp();
        restoreStoppedImpl(new RestoreServerStoppedStateEvent(true, sessionTimestamp));
        return Optional.empty();
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> sendStartRestoreMessageImpl(Event<RestoreEvent> event) {
        final RestoreJob restoreJob = getRestoreJob(); // Note -- restore job may be null. Use final!

        this.backgroundExecutor.submit(() -> {
            try {
                log.info("Sending start restore message {}, job={}", this.backupClient.getIdPair(), restoreJob);
                this.backupClient.sendStartRestoreMessage(restoreJob);
            }
            catch (MessageException e) {
                log.info("Failed to send start restore message. {}, {}",
                    e.getMessage(), restoreJob);
                sendStateEvent(new Event<>(RestoreEvent.RESTORE_FAILED));
            }
            catch (Exception e) {
                log.warn("Problem starting remote restore!", e);
                sendStateEvent(new Event<>(RestoreEvent.RESTORE_FAILED));
            }
        });

        return Optional.empty();
    }


    /**
     * A related-source restore is one whose job source differs from this client's. With no
     * not-ready code the target is available; otherwise BackupNotReadyRules decides. The
     * {1,number,#} pattern prints the id without grouping, so 1234567 stays "1234567".
     */
    private boolean isAvailableToRestore(RestoreJob job, StringBuilder b) {
        boolean available = true;
        String reason = null;

        boolean restoringRelated = job.getSourceId() != backupClient.getSourceId();

        BackupNotReadyCode notReadyCode = backupClient.getBackupNotReadyCode();
        if (notReadyCode != null) {
            boolean thisComputer = backupClient.isThisComputer();
            boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, restoringRelated, thisComputer);
            if (!ok) {
                reason = notReadyCode.toString();
                available = false;
            }
        }

        if (!available) {
            b.append(
                MessageFormat.format(
                    " SKIP RESTORE({0}) - target={1,number,#}", reason, backupClient.getTargetId()));
        }
        return available;
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> restoreStartedImpl(Event<RestoreEvent> event) {
        log.info("restoreStarted {}", this);

        RestoreJob restoreJob = getRestoreJob();
        if (restoreJob == null) {
            log.warn("RESTORE JOB MISSING in restoreStarted()! {}", this);
            return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
        }

        restoreJob.getInstrumentationStats().setStartTime();

        this.remoteRestoreStats.init(restoreJob);
        log.info("-->> Remote Restore STARTED! {}, {}, {}",
            this.backupClient.getIdPair(), this.remoteRestoreStats.toProgressString(), restoreJob);

        this.backupClient.sendEvent(new RestoreStartedEvent(backupClient, restoreJob));

        if (restoreKeepAliveTask == null || restoreKeepAliveTask.isCancelled()) {
            restoreKeepAliveTask = this.backgroundExecutor.scheduleWithFixedDelay(this::sendRestoreStats,
                0,
                Config.RESTORE_KEEPALIVE_INTERVAL.getValue(),
                Config.RESTORE_KEEPALIVE_INTERVAL.getDefinedUnit());
        }
        return Optional.empty();
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> stopServerRestoreImpl(Event<RestoreEvent> event) {
        log.trace("stopServerRestoreImpl event={}", event);

        RestoreJob restoreJob = getRestoreJob();
        if (backupClient.isConnected()) {
            // send the stop message to the server on the background executor
            this.backgroundExecutor.submit(() -> {
                try {
                    log.trace("sending stop restore message");
                    this.backupClient.sendStopRestoreMessage(restoreJob);
                }
                catch (MessageException e) {
                    log.info("Failed to send stop restore message. {}, {}",
                        e.getMessage(), restoreJob);
                }
                catch (Exception e) {
                    log.warn("Problem stopping remote restore!", e);
                    // Simulate server stopped.
                    sendStateEvent(new RestoreServerStoppedStateEvent(false, STOP_ANY_SESSION_TIMESTAMP));
                }
            });
        }
        else {
            log.trace("Not connected");
            long sessionTimestamp = (restoreJob != null)
                ? restoreJob.getSessionTimestamp() : STOP_ANY_SESSION_TIMESTAMP;
            return Optional.of(new RestoreServerStoppedStateEvent(
                false, sessionTimestamp));
        }
        return Optional.empty();
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> restoreStoppedImpl(Event<RestoreEvent> event) {
        if (event instanceof RestoreServerStoppedStateEvent) {
            final RestoreServerStoppedStateEvent restoreStoppedEvent = (RestoreServerStoppedStateEvent) event;

            // Any stop, matching or not, ends the stop-request timer.
            timeStopRequested = UNSET_TIME_STOP_REQUEST;

            int pendingSize = pendingFinishRestore.size();
            if (pendingSize > 0) {
                log.warn("restoreStopped called with {} outstanding finishRestore operations", pendingSize);
            }
            // Handlers still queued are closed without being finished, so their files are not
            // completed.
            clearPendingRestores();
            log.trace("restoreStopped: all restores complete");

            RestoreJob job = getRestoreJob();
            // A null job, or a session timestamp that differs and is not the sentinel, skips all
            // job bookkeeping below. The current handler is still closed afterwards.
            boolean restoreJobMatches = job != null &&
                (job.getSessionTimestamp() == restoreStoppedEvent.sessionTimestamp
                    || restoreStoppedEvent.sessionTimestamp == STOP_ANY_SESSION_TIMESTAMP);
            if (restoreJobMatches) {
                log.trace("restoreStopped {}", this);
                RestoreStats rs = this.remoteRestoreStats;
                job.setCompleted(restoreStoppedEvent.completed, rs.getProblemCount(), rs.getFailedChecksumCount());
                if (restoreStoppedEvent.error) {
                    log.info("Remote restore stopped due to error, delaying resume time by 1 hour");
                    job.setErrorDelay();
                }

                // The stopped flag on the stats makes the stop event and the server message go out
                // at most once for each stats object, even if several stop events reach this
                // method.
                boolean alreadyStopped = this.remoteRestoreStats.isStopped();
                this.remoteRestoreStats.stopped(job);
                job.getInstrumentationStats().setStopTime();

                log.info("-->> Remote Restore {}! {}, {}, {}",
                    job.isCompleted() ? "COMPLETED" : "STOPPED"
                    , backupClient.getIdPair(), remoteRestoreStats.toProgressString(), job);

                if (!alreadyStopped) {
                    this.backupClient.sendEvent(new RestoreStoppedEvent(backupClient, remoteRestoreStats, job));

                    BackupClientRestoreStoppedMessage.Builder builder =
                        BackupClientRestoreStoppedMessage.newBuilder();
                    builder.setSecureRestoreJob(
                        BackupV3ProtoAdapter.toProto(SecureRestoreJob.wrap(job)));
                    sendProto(ProtoFactory.wrapMessage(builder.build()), job);
                }

                if (restoreKeepAliveTask != null && !restoreKeepAliveTask.isCancelled()) {
                    restoreKeepAliveTask.cancel(false);
                }

                // The tool proxy is released before the job is cleared, because the release needs
                // the job's user name.
                releaseRestoreToolProxy(/*oldProxy=*/null);
                clearRestoreJob();

                // encourage garbage collection
                SystemProperties.gc(backupClient.getLogPrefix() + ".restoreStopped");
            }
            if (restoreHandler != null) {
                log.trace("restoreStoppedImpl: clearing restoreHandler");
                restoreHandler.close();
                restoreHandler = null;
            }

            return Optional.empty();
        }
        else {
            throw new IllegalArgumentException("restoreStoppedImpl called with invalid event: " + event.toString());
        }
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> allRestoresComplete(Event<RestoreEvent> event) {
        // simulate server stopped event.
        RestoreJob job = getRestoreJob();
        return restoreStoppedImpl(new RestoreServerStoppedStateEvent(true, (job == null) ? STOP_ANY_SESSION_TIMESTAMP : job.getSessionTimestamp()));
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> fileRestoreStartedImpl(Event<RestoreEvent> event) {
        if (event instanceof RestoreFileStartedStateEvent) {
            final RestoreFileStartedStateEvent fileRestoreStartedEvent = (RestoreFileStartedStateEvent) event;

            SecureFileVersion secureFileVersion = fileRestoreStartedEvent.secureFileVersion;
            short ruleId = fileRestoreStartedEvent.ruleId;
            int numBlocks = fileRestoreStartedEvent.numBlocks;
            RestoreMetadata restoreMetadata = fileRestoreStartedEvent.restoreMetadata;

            RestoreJob restoreJob = getRestoreJob();
            log.trace("startRestoreBackupFile(): idPair={}, secureFileVersion={}, ruleId={}, numBlocks={}, restoreMetadata={}", backupClient.getIdPair(), secureFileVersion, ruleId, numBlocks, restoreMetadata);

            if (restoreJob != null) {
                try {
                    FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
                    long numSourceBytes = fileVersion.getVersion().getSourceLength();
                    remoteRestoreStats.setCurrentFile(fileVersion, numSourceBytes);

                    restoreHandler = newRestoreHandler(secureFileVersion);
                    IBackupRule rule = BackupRuleFactory.getRuleById(ruleId);
                    restoreHandler.initRestoreFile(fileVersion, numBlocks, restoreMetadata, rule);

                    if (numBlocks == 0) {
                        log.trace("fileRestoreStarted(): No blocks.  Finished restore, targetId={}, restoreOutputFile={}", backupClient.getTargetId(), restoreHandler.getRestoreOutputFile());
                        return Optional.of(new RestoreFileDataReceivedStateEvent(null));
                    }
                }
                catch (Exception e) {
                    // If the handler was never created, the file is failed directly. Otherwise the
                    // exception becomes the handler's result, and restoreFileDownloadGetNextEvent
                    // turns it into a failure event.
                    if (restoreHandler == null) {
                        log.warn("{} Unable to start file restore - secureFileVersion={}", backupClient.getIdPair(), secureFileVersion, e);
                        fileRestoreFailed(secureFileVersion, Optional.empty());
                        return Optional.of(new Event<>(RestoreEvent.FILE_RESTORE_FAILED));
                    }
                    restoreHandler.setRestoreResult(new RestoreResult(e, restoreHandler.getOriginalRestoreFileName()));
                }

                return restoreFileDownloadGetNextEvent();
            }
            else {
                log.debug("{} Restore job or env have been cleared...skipping - secureFileVersion={}", backupClient.getIdPair(), secureFileVersion);
            }
            return Optional.empty();
        }

        throw new IllegalArgumentException("fileRestoreStartedImpl called with invalid event: " + event.toString());
    }

    /**
     * Falls back to the still-encrypted version when there is no job or decryption throws
     * CryptoException, so failure and done events always carry some version.
     */
    private IFileVersion decryptFileVersionForRestore(SecureFileVersion secureFileVersion, String msg) {
        IFileVersion fileVersion = secureFileVersion;
        try {
            RestoreJob restoreJob = getRestoreJob();
            if (restoreJob != null) {
                fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
            }
        }
        catch (CryptoException e) { // Fall back to the secure file version.
            log.warn("{} CryptoException decrypting secure file version: {}, {}",
                backupClient.getIdPair(), msg, secureFileVersion, e);
        }
        return fileVersion;
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> restoreBackupDataImpl(Event<RestoreEvent> event) {
        if (event instanceof RestoreFileDataReceivedStateEvent) {
            final RestoreFileDataReceivedStateEvent restoreFileDataReceivedEvent = (RestoreFileDataReceivedStateEvent) event;

            BackupData backupData = restoreFileDataReceivedEvent.backupData;
            log.trace("{} restoreBackupData(): backupData={}", backupClient.getIdPair(), backupData);

            try {
                // Null data lets the handler finish a zero-block file. Stats and session rates are
                // updated only for real data while the handler has no result or an OK result.
                restoreHandler.restoreBackupData(backupData);

                Optional<RestoreResult> restoreResult = restoreHandler.getRestoreResult();
                if (backupData != null && (restoreResult.isEmpty() || restoreResult.get().isOk())) {
                    ISession session = backupClient.getSession();
                    this.remoteRestoreStats.restoreBackupData(backupData);
                    this.remoteRestoreStats.setReceiveRateInBytesPerSec(session.getAverageReadRateInBytesPerSec());
                    this.remoteRestoreStats.setSendRateInBytesPerSec(session.getAverageWriteRateInBytesPerSec());
                }
            }
            catch (Exception e) {
                // Exceptions become the handler's result rather than propagating, so
                // restoreFileDownloadGetNextEvent can decide the next event.
                log.infoWithDebugStack("Problem restoring! backupData={} e={}", e, backupData, e.getMessage());
                if (restoreHandler != null) {
                    restoreHandler.setRestoreResult(new RestoreResult(e, restoreHandler.getOriginalRestoreFileName()));
                }
            }

            return restoreFileDownloadGetNextEvent();
        }

        throw new IllegalArgumentException("restoreBackupDataImpl called with invalid event: " + event.toString());
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> fileDownloadCompleteImpl(Event<RestoreEvent> event) {
        // Moves the current handler into the pending queue, which wakes or starts the
        // post-processing thread. Without a tool, WAIT_FOR_RESTORE_TOOL from RESTORING sends a
        // server stop and enters INTERNAL_STOPPING.
        this.addPendingFinishRestore();
        if (!isReadyForRestore()) {
            requestRestoreTool();
            return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
        }
        else {
            return Optional.empty();
        }
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> allDownloadsCompleteImpl(Event<RestoreEvent> event) {
        // The background thread is stopped first so only this callback drains the queue. Without a
        // tool, the wait event is ignored here and the tool's HAVE_RESTORE_TOOL reruns this
        // method.
        stopBackgroundProcessing();
        if (!isReadyForRestore()) {
            log.info("All downloads complete; Waiting for restore tool");
            requestRestoreTool();
            return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
        }

        postProcessingThreadShouldExit = false;
        log.info("processing pending restores");

        boolean restoreToolSucceeded = false;
        try {
            restoreToolSucceeded = processPendingFinishRestores(false);
        }
        catch (Throwable t) {
            log.warn("Unexpected exception during restore", t);
        }

        // A false return means a file needed a restore tool. RESTORE_FAILED then marks the
        // remaining files as timed out in failPendingRestoresImpl.
        if (!restoreToolSucceeded) {
            return Optional.of(new Event<>(RestoreEvent.RESTORE_FAILED));
        }

        // The queue can be non-empty after success only if the exit flag was set during the drain.
        // The machine then stays in ALL_DOWNLOADS_COMPLETE.
        if (pendingFinishRestore.isEmpty()) {
            return Optional.of(new Event<>(RestoreEvent.ALL_RESTORES_COMPLETE));
        }

        return Optional.empty();
    }

    @GuardedBy("this.restoreStateMachine")
    Optional<Event<RestoreEvent>> ignoreRestoreEventImpl(Event<RestoreEvent> event) {
        return Optional.empty();
    }

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> evaluateServerStoppedImpl(Event<RestoreEvent> event) {
        stopBackgroundProcessing();
        if (restoreHandler != null) {
            log.trace("evaluateServerStoppedImpl: clearing restoreHandler");
            restoreHandler.close();
            restoreHandler = null;
        }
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

        postProcessingThreadShouldExit = false;
        boolean pendingRestoresComplete = processPendingFinishRestores(false);
        if (!pendingRestoresComplete) { // The restore tool failed; wait for another one.
            log.trace("evaluateServerStoppedImpl: Could not complete pending restores");
            return Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
        }

        return Optional.of(new Event<>(RestoreEvent.HAVE_RESTORE_TOOL));
    }

    /**
     * Clears the current proxy, then asks the backup manager for one. The callback feeds
     * HAVE_RESTORE_TOOL or RESTORE_TOOL_FAILED into the state machine, depending on whether a
     * proxy arrived. A proxy returned immediately is installed directly.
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
        ARestoreFileUtilityService fileUtilityService = env.getRestoreFileUtilityService();

        if (fileUtilityService instanceof RestoreToolFileUtilityService) {
            RestoreToolFileUtilityService restoreToolFileUtilityService = (RestoreToolFileUtilityService) fileUtilityService;
            restoreToolFileUtilityService.setRestoreToolProxy(null);
            RestoreToolProxy restoreToolProxy = this.backupClient.getBackupManager().getRestoreToolProxy(userName, (proxy) -> {
                restoreToolFileUtilityService.setRestoreToolProxy(proxy);
                if (proxy == null) {
                    this.restoreStateMachine.processEvents(new Event<>(RestoreEvent.RESTORE_TOOL_FAILED));
                }
                else {
                    this.restoreStateMachine.processEvents(new Event<>(RestoreEvent.HAVE_RESTORE_TOOL));
                }

            });
            if (restoreToolProxy != null) {
                log.debug("restore tool already exists");
            }
            else {
                log.debug("requested new restore tool");
            }
            restoreToolFileUtilityService.setRestoreToolProxy(restoreToolProxy);
        }
        else {
            log.warn("Unexpected attempt to start a restore tool with incompatable FileUtilityService");
        }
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

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> failPendingRestoresImpl(Event<RestoreEvent> event) {
        stopBackgroundProcessing();
        postProcessingThreadShouldExit = false;
        processPendingFinishRestores(true);
        return Optional.of(new Event<>(RestoreEvent.ALL_RESTORES_COMPLETE));
    }

    /**
     * Works on the head of the queue. A handler whose result needs a restore tool stays queued for
     * a later retry, and the method returns false. The exit flag is checked before each file, so
     * stopBackgroundProcessing can halt the post thread between files. True means the flag was set
     * or the queue emptied.
     */
    private boolean processPendingFinishRestores(boolean setTimeoutError) {
        while (!postProcessingThreadShouldExit && !this.pendingFinishRestore.isEmpty()) {
            RestoreHandler handler = this.pendingFinishRestore.get(0);

            log.debug("Post processing file {} (originalFileName={}, tempFileName={})",
                handler.getRestoreOutputFile(), handler.getOriginalRestoreFileName(),
                handler.getTempFile());
            if (setTimeoutError) {
                RestoreResult restoreResult = new RestoreResult(
                    RestoreResult.ResultCode.RESTORE_TOOL_TIMED_OUT, handler.getOriginalRestoreFileName());
                handler.setRestoreResult(restoreResult);
            }
            else {
                handler.finishRestore();
            }
            Optional<RestoreResult> restoreResult = handler.getRestoreResult();
            if (restoreResult.isPresent() && restoreResult.get().isProblemRestoreToolFailed()) {
                log.debug("finishRestore needs a restore tool");
                releaseRestoreToolProxy(/*oldproxy=*/null);
                return false;
            }
            log.debug("finishRestore completed");
            this.pendingFinishRestore.remove(handler);
            restoreFileComplete(handler);
        }
        return true;
    }

    /**
     * No result counts as a failure. The handler is closed after reporting, whatever the outcome.
     */
    private void restoreFileComplete(RestoreHandler restoreHandler) {
        Optional<RestoreResult> restoreResult = restoreHandler.getRestoreResult();

        if (restoreResult.isEmpty()) {
            log.debug("No result for restored file; failing restore.  file={}", restoreHandler.getRestoreOutputFile());
            fileRestoreFailed(restoreHandler);
        }
        else {
            File restoreOutputFile = restoreHandler.getRestoreOutputFile();
            log.trace("{} restoreFileComplete(): Restore done. restoreOutputFile={}, restoreResult={}",
                backupClient.getIdPair(), restoreOutputFile, restoreResult);
            if (restoreResult.get().isOk()) {
                fileRestoreDone(restoreHandler.getSecureFileVersion());
            }
            else {
                fileRestoreFailed(restoreHandler);
            }
        }

        restoreHandler.close();
    }

    /**
     * No result yet returns empty and the download continues. OK yields FILE_DOWNLOAD_COMPLETE and
     * keeps the handler for the pending queue. A tool failure yields WAIT_FOR_RESTORE_TOOL, and
     * any other problem fails the file. Both non-OK cases close and null the handler.
     */
    private Optional<Event<RestoreEvent>> restoreFileDownloadGetNextEvent() {
        Optional<RestoreResult> maybeRestoreResult = restoreHandler.getRestoreResult();
        Optional<Event<RestoreEvent>> event = Optional.empty();
        if (maybeRestoreResult.isPresent()) {
            RestoreResult restoreResult = maybeRestoreResult.get();
            File restoreOutputFile = restoreHandler.getRestoreOutputFile();
            log.trace("{} restoreFileDownloadGetNextEvent(): Restore done. restoreOutputFile={}, restoreResult={}",
                backupClient.getIdPair(), restoreOutputFile, restoreResult);
            if (restoreResult.isOk()) {
                event = Optional.of(new Event<>(RestoreEvent.FILE_DOWNLOAD_COMPLETE));
            }
            else {
                if (restoreResult.isProblemRestoreToolFailed()) {
                    event = Optional.of(new Event<>(RestoreEvent.WAIT_FOR_RESTORE_TOOL));
                }
                else {
                    log.warn("{} Error restoring file {}({}) result={}",
                        backupClient.getIdPair(), restoreHandler.getOriginalRestoreFileName(), (restoreOutputFile != null) ? restoreOutputFile.getAbsolutePath() : "<NULL OUTPUT FILE>", restoreResult);
                    fileRestoreFailed(restoreHandler);
                    event = Optional.of(new Event<>(RestoreEvent.FILE_RESTORE_FAILED));
                }
                log.trace("restoreFileDownloadGetNextEvent: clearing restoreHandler");
                restoreHandler.close();
                restoreHandler = null;
            }
        }

        return event;
    }

    @GuardedBy("this.restoreStateMachine")
    private void clearPendingRestores() {
        stopBackgroundProcessing();

        // Protect list of pendingRestores from async update.
        synchronized (this.pendingFinishRestore) {
            if (restoreHandler != null) {
                File outputFile = restoreHandler.getRestoreOutputFile();
                log.info("In progress restore canceled. file={}", (outputFile != null) ? outputFile.getAbsolutePath() : "<NULL OUTPUT FILE>");
                restoreHandler.close();
                restoreHandler = null;
            }

            int pendingRestoreCount = this.pendingFinishRestore.size();
            log.info("{} pending restore{} canceled", pendingRestoreCount, (pendingRestoreCount > 1) ? "s" : "");
            for (RestoreHandler handler : this.pendingFinishRestore) {
                handler.close();
            }
            this.pendingFinishRestore.clear();
        }
    }

    private Thread postProcessingThread = null;
    /**
     * Volatile because the post-processing thread polls it while state machine callbacks set it.
     */
    private volatile boolean postProcessingThreadShouldExit = false;

    @GuardedBy("this.restoreStateMachine")
    private Optional<Event<RestoreEvent>> manuallyProcessPendingFinishRestoresImpl(Event<RestoreEvent> event) {
        stopBackgroundProcessing();
        log.debug("Stopping background thread for testing.  pending size={}", this.pendingFinishRestore.size());
        postProcessingThreadShouldExit = false;
        processPendingFinishRestores(false);
        postProcessingThreadShouldExit = true;
        return Optional.empty();
    }

    @GuardedBy("this.restoreStateMachine")
    private void stopBackgroundProcessing() {
        if (postProcessingThread != null && postProcessingThread.isAlive()) {
            try {
                postProcessingThreadShouldExit = true;
                synchronized (this.pendingFinishRestore) {
                    this.pendingFinishRestore.notify();
                }
                postProcessingThread.join();
            }
            catch (InterruptedException e) {
                log.warn("Exception while waiting for post processing thread", e);
            }
        }
    }

    /**
     * Measured against the state machine's last event time; checkServerHealth compares the result
     * with RESTORE_TIMEOUT.
     */
    public long getTimeSinceLastEvent() {
        long now = Time.getNowInMillis();

        return now - restoreStateMachine.getLastEventTime();
    }

    @GuardedBy("this.restoreStateMachine")
    private void addPendingFinishRestore() {
        boolean started = false;
        synchronized (pendingFinishRestore) {
            this.pendingFinishRestore.add(restoreHandler);
            log.trace("addPendingFinishRestore: clearing restoreHandler");
            this.pendingFinishRestore.notify();
            restoreHandler = null;
            long size = pendingFinishRestore.size();
            if ((size % 100) == 0) {
                log.info("Pending restores list has {} entries", size);
            }

            if (postProcessingThread == null || !postProcessingThread.isAlive()) {
                postProcessingThreadShouldExit = false;
                postProcessingThread = new Thread(new ProcessPendingRestoresThread());
                started = true;
            }
        }
        // start the thread after leaving the synchronized block
        if (started) {
            postProcessingThread.setDaemon(true);
            postProcessingThread.start();
        }
    }

    /**
     * Polls at least once a second, or sooner when notified, and finishes queued files only while
     * a restore tool is ready. A false return from the drain is retried on the next pass, and
     * interruptions do not end the loop.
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
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Time properties measured in seconds. Defaults are 900 seconds for the stop timeout and the
     * restore timeout, 30 seconds for the health-check interval and 60 seconds for the keep-alive
     * interval.
     */
    @PropertyContainer
    public static final class Config {

        /**
         * Read by stopRestoreImpl on each repeated stop request.
         */
        @Property(name = "c42.restore.stop.timeout.seconds", defaultValue = "900", requiresRestart = true)
        @PropertyDescription("The max time to wait for the server to respond to a stop request.")
        public static final TimeProperty STOP_SERVER_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Read by checkServerHealth as the longest allowed gap since the state machine's last
         * event.
         */
        @Property(name = "c42.restore.timeout.seconds", defaultValue = "900", requiresRestart = true)
        @PropertyDescription("The max time to wait for the server to respond to a stop request.")
        public static final TimeProperty RESTORE_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Read once in the constructor to schedule the health check.
         */
        @Property(name = "c42.restore.server.health.check.interval.seconds", defaultValue = "30",
            requiresRestart = true)
        @PropertyDescription("The interval for checking server connection and event timeouts.")
        public static final TimeProperty SERVER_HEALTH_CHECK_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Read when restoreStartedImpl schedules the keep-alive, so a change affects only later
         * schedules.
         */
        @Property(name = "c42.restore.keepalive.interval.seconds", defaultValue = "60",
            requiresRestart = false)
        @PropertyDescription("The interval for sending keep-alive messages to the server during a restore.")
        public static final TimeProperty RESTORE_KEEPALIVE_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);
    }
}
