/*
 * Server side of a backup pairing: it receives one source computer's backup stream and writes it
 * into an archive through a TargetManifestManager, and it answers restore and browse queries from
 * that archive and from archives of related sources. After connectToSession registers the message
 * receivers, the usual order is validateManifest (sync check against the source), then
 * backupStarted (opens backupManifest), then repeated saveBackupData, saveBackupFile,
 * updateMetadata, deleteBackupFile and removeBackupFile calls, then backupStopped (closes it).
 * Readiness, out-of-space and stats changes go back to the source as messages and out to listeners
 * as events. State shared across these calls includes backupManifest, the not-OK timer, the remote
 * and local restore queues, the relatedSources map and the pending searchBatch.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupClearedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.DataKeyChangedEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.handler.BlockRestoreChecksumTool;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.ClientRestoreToolFactory;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupFilePathData;
import com.renrilin.backup.manifest.BlockDebugging;
import com.renrilin.backup.manifest.CapacityManager;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.IBackupArchiveProperties;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.ManifestManagerPool;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.file.CompactFileManifestNowRule;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.file.FileManifestEntry;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.manifest.target.TargetArchiveProperties;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.backup.manifest.target.TargetSyncHandler;
import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.BackupServerMessageReceiver;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.message.backup.BackupServerStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.manifest.sync.IBackupClientSyncMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.restore.LocalRestoreQueue;
import com.renrilin.backup.restore.PushRestorePacket;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosedException;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.StringUtils;

/**
 * Backup server entity. Handles Map<String, RelatedSource> to keep track of manifests and sources for other remote
 * servers.
 */
public class BackupServerV1 extends BackupEntityV1 implements IBackupServer {
    private static final Logger log = LoggerFactory.getLogger(BackupServerV1.class);

    /**
     * Ten seconds: how long write calls may keep failing isOkToBackup, measured from the first
     * failure, before notOkToBackup closes the session.
     */
    private static final long NOT_OK_DURATION = 1000 * 10;
    /**
     * Default wait of five seconds passed to a restore queue's stop when no explicit wait time is
     * given.
     */
    private static final long RESTORE_QUEUE_STOP_DELAY = 1000 * 5;

    /**
     * Assigned and cleared inside synchronized(this), but stopRemoteRestore and toString read it
     * without the lock.
     */
    private RemoteRestoreQueue remoteRestoreQueue;
    /**
     * Volatile so the query methods see the queue without locking; stopLocalRestore clears it
     * before stopping the queue.
     */
    private volatile LocalRestoreQueue localRestoreQueue;
    /**
     * Keyed by BackupId.getIdPair(related source guid, this target id). Every access synchronizes
     * on the map itself, never on this.
     */
    private final Map<String, RelatedSource> relatedSources = new HashMap<String, RelatedSource>();
    /**
     * Overwritten each time getManifestManagerForRestore handles a push restore;
     * closeRelatedSources closes its manager along with the mapped ones.
     */
    private RelatedSource pushRestoreRelatedSource;
    /**
     * Null when built through the constructors without a context; only the context constructors
     * create one.
     */
    private final CapacityManager capacityManager;
    private final IMetadataServices metadataServices;
    /**
     * Zero means no not-OK period is running; otherwise it holds the millis of the first failed
     * isOkToBackup check.
     */
    private long notOkToBackupTimestamp;
    /**
     * Opened by backupStarted and closed and set to null by closeBackupManifest; every backup
     * write goes through it, and isOkToBackup refuses writes while it is null.
     */
    private AgentManifest backupManifest;
    /**
     * Makes migrateManifest enqueue at most one MigrateManifestWork until reset clears the flag.
     */
    private boolean migrationEnqueued;
    /**
     * Read from configuration once per run in backupStarted, so a config change takes effect at
     * the next backup start.
     */
    private boolean checksumIncomingBackupData;
    private TargetSyncHandler syncHandler;
    private TargetManifestManager manifestManager;
    private final ThreadUtils threadUtils = new ThreadUtils();
    /**
     * A single daemon thread, so searches run one after another. Its name pattern is built from
     * the name of the thread that constructs this object.
     */
    private final Executor searchExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(Thread
                    .currentThread().getName()
                    + "-ArchiveSearch-%d").setDaemon(true).build());

    /**
     * Non-null from the moment searchFileVersions accepts a batch until searchFileVersionsImpl
     * finishes. It is the handle that cancelSearchFileVersions cancels, and the guard that rejects
     * a second concurrent search.
     */
    @GuardedBy("this")
    FileVersionSetBatch searchBatch;

    protected BackupServerV1() {
        this(MetadataServices.getInstance());
    }

    /**
     * Context-free form: super() gets no context and capacityManager stays null; only the metadata
     * services are injectable.
     */
    protected BackupServerV1(final IMetadataServices metadataServices) {
        super();
        this.capacityManager = null;
        this.metadataServices = metadataServices;
    }

    BackupServerV1(final BackupEntityContext context, final boolean isUsingForBackup) {
        this(context, isUsingForBackup, MetadataServices.getInstance());
    }

    /**
     * The capacity manager is given this entity and false at construction; metadata services are
     * injectable for building metadata in getMetadata.
     */
    BackupServerV1(final BackupEntityContext context, final boolean isUsingForBackup,
            final IMetadataServices metadataServices) {
        super(context, isUsingForBackup);

        this.capacityManager = new CapacityManager(this, false);
        this.metadataServices = metadataServices;
    }

    /**
     * Besides returning it, stores the pooled manager in manifestManager, which is what
     * getManifestMgr reads; before the first call getManifestMgr returns null.
     */
    @Override
    protected TargetManifestManager createManifestManagerInstance(final ManifestConfiguration config) {
        manifestManager = ManifestManagerPool.getTargetInstance(config, getThrottlerInstance());
        return manifestManager;
    }

    @Override
    public TargetManifestManager getManifestMgr() {
        return manifestManager;
    }

    /**
     * Creates the sync handler that validateManifest opens when the manifests differ and that
     * receives the sync messages registered in connectToSession.
     */
    @Override
    protected void createSyncHandler() {
        syncHandler = new TargetSyncHandler(this);
    }

    @Override
    protected TargetSyncHandler getSyncHandler() {
        return syncHandler;
    }

    @Override
    public BackupServerStats initArchiveStats() {
        return getManifestMgr().createBackupStats();
    }

    @Override
    public BackupServerStats getStats() {
        return getManifestMgr().getStats();
    }

    /**
     * Two receivers are registered per message interface: general client messages go to a
     * BackupServerMessageReceiver wrapping this entity, and sync messages go to the sync handler,
     * each behind a MessageReceiverProxy.
     */
    @Override
    public void connectToSession(final ISession session) {
        super.connectToSession(session);

        // register the backup client message receivers
        session.setMessageReceiver(new MessageReceiverProxy(new BackupServerMessageReceiver(this)),
                IBackupClientMessage.class);

        // register the backup client sync message receivers
        session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupClientSyncMessage.class);
    }

    /**
     * Order matters: the remote restore is stopped without cancelling, a running backup is stopped
     * as DISCONNECT (a no-op when not backing up), the migration flag is cleared so
     * migrateManifest can enqueue again, and the backup manifest is closed before the base class
     * resets.
     */
    @Override
    protected void reset() {
        stopRemoteRestore(false);
        backupStopped(null, BackupStopCode.DISCONNECT);
        migrationEnqueued = false;
        closeBackupManifest();

        super.reset();
    }

    /**
     * Stops the remote restore and releases every related and push-restore manifest manager before
     * the base class closes the entity.
     */
    @Override
    public void closeEntity(final IBackupEntity.DisconnectReason disconnectReason) {
        stopRemoteRestore(false);
        closeRelatedSources();
        super.closeEntity(disconnectReason);
    }

    @Override
    public void authorize() {
        super.authorize();
    }

    /**
     * Stores the stats locally first, then forwards them only when the stats ask to be sent
     * remotely and a session is connected. For a local backup the message carries the result of
     * Serializer.copy rather than the live stats object. A closed session is traced and any other
     * failure is logged at debug; the session is left open either way.
     */
    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        super.setArchiveMaintenanceStats(stats);

        try {
            if (stats.isSendRemote() && isConnected()) {
                boolean localBackup = isLocalBackup();
                if (localBackup) {
                    stats = (ArchiveMaintenanceStats) Serializer.copy(stats);
                }
                sendMessage(new ArchiveMaintenanceMessage(stats));
            }
        } catch (MessagingClosedException e) {
            log.trace(msg("Session closed sending maintaining message. " + stats));
        } catch (Throwable e) {
            log.debug(msg("Problem sending maintaining message! " + stats + ", " + e));
        }
    }

    /**
     * Synchronized, and acts only when the base class reports a change. Turning usage off stops a
     * backup with NOT_USING and -1 for both backup timestamps. Turning it on reports
     * LICENSE_LIMIT_REACHED when the remote id is locked down, or otherwise when it is blocked;
     * neither case reports readiness.
     */
    @Override
    public synchronized boolean setUsingForBackup(final boolean usingForBackup, final boolean okToDeleteManifest) {
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);

        if (changed) {
            // usingForBackup has changed
            if (!usingForBackup) {
                log.info(msg("No longer using for backup, stopping any current backup..."));
                backupStopped(null, BackupStopCode.NOT_USING, -1, -1);
            } else {
                boolean isLockedDown = getBackupManager().isLockedDown(getRemoteId());
                if (isLockedDown) {
                    log.debug(msg("setUsingForBackup(): Server is locked down."));
                    backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                } else {
                    boolean isBlocked = getBackupManager().isBlocked(getRemoteId());
                    if (isBlocked) {
                        backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                    }
                }
            }
        }

        return changed;
    }

    @Override
    public RemoteRestoreQueue getRemoteRestoreQueue() {
        return remoteRestoreQueue;
    }

    /**
     * Never removable while in use or being maintained. Otherwise it is removable unless the stats
     * carry MANIFEST_MOVED. For example, a null code gives true and DISABLED gives true, while
     * MANIFEST_MOVED gives false.
     */
    @Override
    public boolean isOkToRemove() {
        if (isInUse() || isArchiveBeingMaintained()) {
            // still in use
            return false;
        } else {
            BackupNotReadyCode code = getStats().getBackupNotReadyCode();
            if (code != null) {
                // an entity marked MANIFEST_MOVED is still part of an archive migration
                boolean migrating = code.equals(BackupNotReadyCode.MANIFEST_MOVED);
                return !migrating;
            } else {
                return true;
            }
        }
    }

    /**
     * When initialized but not yet ready, the code passed on is MANIFEST_MIGRATION_NEEDED if that
     * is the stored code and MANIFEST_NOT_INITIALIZED otherwise. backupReady(code) then re-derives
     * the actual state, so the code only matters if the entity turns out not to be ready.
     */
    @Override
    public boolean checkManifestInitialization() {
        boolean initialized = super.checkManifestInitialization();

        // let the client know whether we are ready or not
        if (initialized) {
            if (!isBackupReady()) {
                BackupNotReadyCode code = getStats().getBackupNotReadyCode();
                if (!BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED.equals(code)) {
                    code = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
                }
                backupReady(code);
            }
        } else {
            // Failing initialization marks the entity not ready and releases the archive files
            // until a later check succeeds.
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
            // close the files when the archive is not initialized
            getManifestMgr().closeFiles();
        }

        return initialized;
    }

    /**
     * Returns before anything else, including the base class check, when the manager reports it is
     * not usable.
     */
    @Override
    public void performPeriodicCheck() {
        // make sure we aren't deleted
        boolean usable = getManifestMgr().isUsable();
        if (!usable) {
            return;
        }

        if (isUsingForBackup()) {
            BackupStats stats = getStats();

            // check initialization & backup ready state
            boolean initialized = getManifestMgr().isInitializedWithoutConfirming();
            IBackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            // A pending migration suppresses the initialization recheck; MigrateManifestWork
            // drives initialization in that case.
            boolean migrationNeeded = (props != null) && props.isMigrationNeeded();
            if (!migrationNeeded) {
                BackupNotReadyCode code = stats.getBackupNotReadyCode();
                boolean notInitializedCode = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED.equals(code);
                // Rechecks when the manager is not initialized or the stored code still says
                // MANIFEST_NOT_INITIALIZED, so a ready state is reported once initialization
                // succeeds.
                if (!initialized || notInitializedCode) {
                    log.debug("Checking manifest initialization for source " + getSourceId());
                    checkManifestInitialization();
                }
            }

            // check out of space (retry after 30 minutes)
            if (stats.isOutOfSpace()) {
                long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
                // 1,800,000 ms is 30 minutes. For example, out of space at t = 0 and a check at t
                // = 1,800,000: the flag is cleared and capacity is measured again, which may set
                // it again.
                if (duration >= 1800000L) {
                    // remove old out of space condition
                    setOutOfSpace(null);
                    // recheck capacity
                    checkCapacity();
                }
            }
        }

        // make sure that we receive an backup ready check at least once a day
        if (isConnected()) {
            // The source is expected to call checkBackupReadiness, which stamps the ready check
            // time. A longer silence than READY_CHECK_SERVER_RCV_DELAY on a connected session
            // closes the session.
            long duration = System.currentTimeMillis() - getReadyCheckTime();
            boolean expired = duration > READY_CHECK_SERVER_RCV_DELAY;
            if (expired) {
                log.info(msg("Failed to receive backup ready check, disconnecting..." + "duration=" + duration));
                closeSession(IBackupEntity.CloseSessionReason.BACKUP_READY_CHECK_FAILED);
                threadUtils.sleep(100);
            }
        }

        // A non-priority nudge, so a reduce already marked in progress keeps getting rescheduled
        // between backups.
        enqueueReduceJob(false);

        super.performPeriodicCheck();
    }

    /**
     * Schedules maintenance only when this entity is used for backup, the properties are loadable
     * without initializing, and they say a reduce is already underway. The user-requested and
     * required flags are passed through from the properties, and no data key info is given.
     */
    @Override
    public void enqueueReduceJob(final boolean priority) {
        if (isUsingForBackup()) {
            ITargetArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                boolean reducing = props.isReducing();
                if (reducing) {
                    // keep going if we are reducing
                    boolean userRequested = props.isUserRequested();
                    boolean required = props.isMaintenanceRequired();
                    getBackupManager().getMaintenanceManager()
                            .addMaintJob(getSourceId(), getTargetId(), userRequested, priority, required, null);
                }
            }
        }
    }

    /**
     * A null notReadyCode is the source's claim of being ready. It matches when both that claim
     * and the code computed by BackupNotReadyRules are ready, or when both are not ready with the
     * same code. The ready check time is recorded in every case, which keeps performPeriodicCheck
     * from disconnecting.
     */
    @Override
    public void checkBackupReadiness(final BackupNotReadyCode notReadyCode) {
        boolean ready = notReadyCode == null;
        boolean match;
        BackupNotReadyCode actualNotReadyCode = BackupNotReadyRules.getBackupNotReadyCode(this);
        boolean actualReady = actualNotReadyCode == null;
        if (ready && actualReady) {
            match = true;
        } else {
            // both not ready only matches when the codes are the same
            match = !ready && !actualReady && notReadyCode == actualNotReadyCode;
        }

        // record the ready check time
        setReadyCheckTime();

        // *always log this event
        if (log.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder(getIdPair()).append(" Backup readiness check ");
            sb.append(match ? "OK" : "MISMATCH");
            sb.append(", ready=").append(ready);
            if (!ready) {
                sb.append(", notReadyCode=").append(notReadyCode);
            }

            if (!match) {
                sb.append(", actualReady=").append(actualReady);
                sb.append(", actualNotReadyCode=").append(actualNotReadyCode);
            }

            log.info(match ? msgShort(sb.toString()) : msg(sb.toString()));
        }

        // if we didn't match actual, send new readiness code/reason
        if (!match) {
            // send actual readiness as truth
            BackupNotReadyCode actualCode = actualNotReadyCode != null ? actualNotReadyCode
                    : BackupNotReadyCode.NOT_AVAILABLE;
            backupReady(actualReady, actualCode);
        }
    }

    /**
     * Central readiness reporter. A ready request is downgraded when BackupNotReadyRules finds a
     * reason, while a child entity upgrades DISABLED or BUSY to ready. Going not ready also stops
     * any remote restore. The event is always sent, but the message only when authorized. A closed
     * session is logged, and any other failure closes the session.
     */
    private void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        try {
            if (ready) {
                // make sure that we actually are ready
                BackupNotReadyCode actual = BackupNotReadyRules.getBackupNotReadyCode(this);
                if (actual != null) {
                    ready = false;
                    notReadyCode = actual;
                }
            } else if (isChild()) {
                // child entities treat disabled and busy as ready
                if ((notReadyCode == BackupNotReadyCode.DISABLED) || (notReadyCode == BackupNotReadyCode.BUSY)) {
                    ready = true;
                }
            }

            log.info(msg("Informing of backup readiness - ready=" + ready + ", notReadyCode=" + notReadyCode));

            // create appropriate message/event
            IMessage message;
            if (ready) {
                super.backupReady(notReadyCode);
                sendEvent(new BackupReadyEvent(this));
                message = new BackupReadyMessage(notReadyCode);
            } else {
                super.backupNotReady(notReadyCode);
                stopRemoteRestore(false);
                sendEvent(new BackupNotReadyEvent(this, notReadyCode));
                message = new BackupNotReadyMessage(notReadyCode);
            }

            // send the message
            if (isAuthorized()) {
                sendMessage(message);
            } else {
                log.debug(msg("backupReady(): BackupServer not authorized, ready=" + ready + ", notReadyCode="
                        + notReadyCode));
            }
        } catch (MessagingClosedException e) {
            log.debug(msg("Session closed sending backup (not)ready message. ready=" + ready + ", notReadyCode="
                    + notReadyCode));
        } catch (Throwable e) {
            logAndClose("Problem sending backup (not)ready message! ready=" + ready + ", notReadyCode=" + notReadyCode,
                    e);
        }
    }

    /**
     * A missing or moved manifest cannot coexist with a running maintenance job, so both codes
     * interrupt maintenance before reporting.
     */
    @Override
    public void backupNotReady(final BackupNotReadyCode notReadyCode) {
        if ((notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED)
                || (notReadyCode == BackupNotReadyCode.MANIFEST_MOVED)) {
            interruptMaintaining();
        }
        backupReady(false, notReadyCode);
    }

    /**
     * Readiness depends on the backup manager being started: if it is not, the given code is
     * reported as not ready; if it is, backupReady re-derives the real state.
     */
    @Override
    public void backupReady(final BackupNotReadyCode notReadyCode) {
        backupReady(getBackupManager().isStarted(), notReadyCode);
    }

    /**
     * Sync check requested by the source. Four values are compared with the archive's: tx log
     * checksum, last block number, identity properties checksum and backup paths last-modified
     * sum. If all match, the manifest is marked validated and the sync handler is closed;
     * otherwise the sync handler is opened with the four results. Every path replies with a
     * ValidateManifestResultMessage, whether the full result or cancelValidating's.
     */
    @Override
    public void validateManifest(final MD5Value sourceTxLogChecksum, final long sourceLastBlockNum,
            final MD5Value sourcePropertiesChecksum, final long sourcePathsLastModifiedSum,
            final boolean selectedForBackup) {
        log.info(msg("SYNC:: Received validate manifest request...sourceTxLogChecksum=" + sourceTxLogChecksum
                + ", sourceLastBlockNum=" + sourceLastBlockNum + ", sourcePropertiesChecksum="
                + sourcePropertiesChecksum + ", sourcePathsLastModifiedSum=" + sourcePathsLastModifiedSum
                + ", selectedForBackup=" + selectedForBackup));

        try {
            // get the manifest manager
            TargetManifestManager mgr = getManifestMgr();

            // make sure that we are initialized and ready to proceed
            checkManifestInitialization();
            // Initialization may not have produced a ready state; the stored code is re-reported
            // and the source is told the sync cannot run now.
            if (!isBackupReady()) {
                log.info(msg("SYNC:: NOT READY after initialization check: Skipping validate manifest"));
                backupNotReady(getStats().getBackupNotReadyCode());
                cancelValidating();
                return;
            }

            // maintaining logic
            if (isArchiveBeingMaintained()) {
                BackupArchiveProperties.ReduceState reduceState = mgr.getProperties().getReduceState();
                if ((reduceState == BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS)
                        || (reduceState == BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES)) {
                    log.info(msg("SYNC:: REDUCE is on STEP_2 or STEP_3, backup not ready! reduceState=" + reduceState));
                    backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
                    cancelValidating();
                    return;
                }

                // try to cancel current maintenance
                boolean ok = interruptMaintaining();
                // When interruptMaintaining fails it has already closed the session; the cancel
                // reply is still attempted.
                if (!ok) {
                    // we can't proceed until maintenance has stopped!
                    cancelValidating();
                    return;
                }
            }
            // Taken once and reused as the validation time, the sync handler's open time and the
            // time carried in the result message.
            long now = System.currentTimeMillis();
            AgentManifest manifest = mgr.openManifest();
            if (manifest == null) {
                log.info(msg("SYNC:: Failed to get open manifest: Skipping validate manifest!"));
                backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
                cancelValidating();
                return;
            }

            try {
                // Set before comparing. It is cleared only on full success, and afterwards it
                // decides the capacity check and whether files are closed in the finally block.
                setValidating(true);

                // verify sync
                long targetLastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                MD5Value targetTxLogChecksum = manifest.getTxLog().getChecksum();
                MD5Value targetPropertiesChecksum = mgr.getProperties().getBackupSourceIdentityProperties()
                        .getChecksum();
                long targetPathsLastModifiedSum = mgr.getProperties().getBackupPathsLastModifiedSum();

                boolean txValid = sourceTxLogChecksum.equals(targetTxLogChecksum);

                // check the replaceManifest indicator...
                if (txValid) {
                    // The replace-manifest property forces the tx log comparison to fail even when
                    // the checksums are equal, which later also makes replace true.
                    boolean replaceManifest = mgr.getProperties().isReplaceManifest();
                    if (replaceManifest) {
                        log.info(msg("SYNC:: Replace manifest INDICATED."));

                        txValid = false;
                    }
                }

                boolean bmfValid = (sourceLastBlockNum == targetLastBlockNum);
                boolean propsValid = sourcePropertiesChecksum.equals(targetPropertiesChecksum);
                // The source may have dropped its password and keys. If its checksum equals the
                // archive's checksum computed without them, the secure data key, its QA copy and
                // the user password are removed and stored, and the comparison is redone on the
                // new checksum.
                if (!propsValid) {
                    // the source may have removed its password and keys; if so, remove them here as well
                    MD5Value nullPasswordChecksum = mgr.getProperties().getBackupSourceIdentityProperties()
                            .getChecksumWithNullPasswordAndKeys();
                    if (sourcePropertiesChecksum.equals(nullPasswordChecksum)) {
                        mgr.getProperties().removeSecureDataKey().removeSecureDataKeyQA().removeUserPassword().store();
                        MD5Value propChecksumPostRemoval = mgr.getProperties().getBackupSourceIdentityProperties()
                                .getChecksum();
                        propsValid = sourcePropertiesChecksum.equals(propChecksumPostRemoval);
                    }
                }
                boolean pathsValid = (sourcePathsLastModifiedSum == targetPathsLastModifiedSum);

                // If the paths are OK but the remote paths or retention policy are missing, force a resend
                if (pathsValid) {
                    boolean hasRemoteBackupPaths = mgr.hasSecurePathSets();
                    boolean hasRemoteRetentionPolicy = mgr.hasRemoteRetentionPolicy();
                    if (!hasRemoteBackupPaths || !hasRemoteRetentionPolicy) {
                        log.info(msg("SYNC:: Missing remote paths or policy...hasRemoteBackupPaths="
                                + hasRemoteBackupPaths + ", hasRemoteRetentionPolicy=" + hasRemoteRetentionPolicy));
                        pathsValid = false;
                    }
                }

                log.info(msg("SYNC:: Validating file manifest result...txValid=" + txValid + ", bmfValid=" + bmfValid
                        + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", targetLastBlockNum="
                        + targetLastBlockNum));

                // if we are good, mark as synced
                boolean replace = false;

                if (txValid && bmfValid && propsValid && pathsValid) {
                    setValidating(false);

                    // mark as validated
                    manifest.manifestValidated(now);
                    closeSyncHandler();

                    // set keep block state
                    IBackupArchiveProperties props = mgr.getProperties();
                    // While a reduce is running, its keep-block state from the properties is
                    // applied to incoming writes; otherwise the state is 0.
                    if (props.isReducing()) {
                        byte keepBlockState = props.getKeepBlockState();
                        setKeepBlockState(keepBlockState, "validateManifest(): reducing");
                        log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
                    } else {
                        setKeepBlockState((byte) 0, "validateManifest(): not reducing");
                    }
                } else {
                    log.info(msg("SYNC:: Manifest invalid, init sync "
                            + ((!txValid) ? ("; sourceTxLogChecksum=" + sourceTxLogChecksum + ", targetTxLogChecksum="
                                    + targetTxLogChecksum) : "")
                            + ((!bmfValid) ? ("; sourceLastBlockNum=" + sourceLastBlockNum + ", targetLastBlockNum="
                                    + targetLastBlockNum) : "")
                            + ((!propsValid) ? ("; sourcePropertiesChecksum=" + sourcePropertiesChecksum
                                    + ", targetPropertiesChecksum=" + targetPropertiesChecksum) : "")
                            + ((!pathsValid) ? ("; sourcePathsLastModifiedSum=" + sourcePathsLastModifiedSum
                                    + ", targetPathsLastModifiedSum=" + targetPathsLastModifiedSum) : "")));

                    // open the sync handler
                    getSyncHandler().open(now, txValid, bmfValid, propsValid, pathsValid);

                    // if the sync failed because we have an empty manifest or it was requested,
                    // recommend to source we replace our manifest
                    if (!txValid) {
                        // Replacing is suggested only when the tx log is invalid and either holds
                        // zero records or the replace-manifest property is set.
                        if (manifest.getTxLog().getNumRecords() == 0) {
                            log.warn(msg("SYNC:: Empty local manifest! Telling remote source to replace manifest!"));
                            replace = true;
                        } else {
                            boolean replaceManifest = mgr.getProperties().isReplaceManifest();
                            if (replaceManifest) {
                                log.info(msg("SYNC:: Replace manifest INDICATED. "
                                        + "Telling remote source to replace manifest!"));
                                replace = true;
                            }
                        }
                    }
                }

                // send message to the remote client
                sendMessage(new ValidateManifestResultMessage(txValid, bmfValid, propsValid, pathsValid,
                        targetLastBlockNum, now, replace, targetTxLogChecksum));

                // if we have finished validation, make sure our stats are in order
                sendBackupStatsToRemote();

                // there is a special case where we run out of space without having a chance to back anything up
                // later check for this
                if (!isValidating()) {
                    OutOfSpaceStats oos = capacityManager.checkCapacity(true);
                    if (oos != null) {
                        log.info(msg("SYNC:: OUT OF SPACE"));

                        // indicate in/out of space
                        setOutOfSpace(oos);
                    }
                }
            } catch (FileLockException e) {
                // indicate not ready and skip sync, but do not close the session
                String msg = msg("SYNC:: FileLockException during validateManifest, sending backup NOT ready! " + e);
                log.warn(msg, new DebugException(msg, e));
                backupNotReady(BackupNotReadyCode.EXCEPTION);
                cancelValidating();
            } finally {
                mgr.closeManifest(manifest);

                // if we aren't syncing and the source isn't selected for backup, close the files
                if (!isValidating() && !selectedForBackup) {
                    mgr.closeFilesIfUnused();
                }
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("SYNC:: Exception validating manifest!", e);
        }
    }

    /**
     * Tells the source that validation could not run at this time. The MessageException from
     * sending propagates to the caller.
     */
    private void cancelValidating() throws MessageException {
        // if we didn't get a chance to validate in the first place, send a message back to the client that
        // we can't sync at the moment
        sendMessage(new ValidateManifestResultMessage(true));
    }

    /**
     * Returns true when nothing is being maintained or the interrupt took effect. If maintenance
     * is still marked after the interrupt, the session is closed and false tells the caller not to
     * proceed.
     */
    @Override
    public boolean interruptMaintaining() {
        // try to cancel current maintenance
        if (isArchiveBeingMaintained()) {
            log.info(msg("Maintaining, interrupting..."));
            getBackupManager().getMaintenanceManager().interruptMaintJob(getSourceId(), getTargetId());
            log.info(msg("Maintaining, interrupted"));

            // if we are still maintaining, close and give up
            if (isArchiveBeingMaintained()) {
                DebugException d = new DebugException(msg("SYNC:: Still marked as maintaining after interrupt, "
                        + "setting to false!"));
                logAndClose(d.getMessage(), d);
                // we can't continue at this point since maintaining is still running
                return false;
            }
        }

        return true;
    }

    /**
     * The result message reports the manager's clear outcome; the BackupClearedEvent is sent
     * afterwards even when clearing threw.
     */
    @Override
    public void clearManifest() {
        try {
            log.warn(msg("CLEARING MANIFEST!!!"));
            boolean ok = getManifestMgr().clear();
            sendMessage(new ClearManifestResultMessage(ok));
        } catch (MessageException e) {
            log.info(msg("Client disconnected when clearing manifest"));
        } catch (Throwable e) {
            logAndClose("Problem clearing manifest!", e);
        }

        sendEvent(new BackupClearedEvent(this));
    }

    /**
     * Compares the source's data key checksum with the one in the archive properties. A missing
     * archive checksum returns early with no event; a mismatch deletes the whole archive through
     * the manager. The event carries the match flag and manifest path. An IOException from loading
     * the properties is only logged, and any other failure closes the session.
     */
    @Override
    public void dataKeyChanged(IDigestValue clientKeyChecksum) {
        try {
            // check client checksum against server checksum

            ITargetArchiveProperties props = getManifestMgr().getProperties();
            IDigestValue serverKeyChecksum = props.getDataKeyChecksum();

            if (serverKeyChecksum == null) {
                // log for edge case where serverKeyChecksum is missing
                log.info(msg("dataKeyChanged: Missing *server* data key checksum. " + "clientKeyChecksum="
                        + clientKeyChecksum));
                return;
            }

            boolean match = clientKeyChecksum.equals(serverKeyChecksum);
            if (match) {
                log.info(msg("dataKeyChanged: data key checksums *MATCH*. " + "clientKeyChecksum=" + clientKeyChecksum
                        + ", serverKeyChecksum=" + serverKeyChecksum));
            } else {
                log.info(msg("dataKeyChanged: data key checksums *DON'T MATCH*. Deleting archive! "
                        + "clientKeyChecksum=" + clientKeyChecksum + ", serverKeyChecksum=" + serverKeyChecksum));
                getManifestMgr().delete();
            }

            String manifestPath = getManifestMgr().getManifestPath();
            sendEvent(new DataKeyChangedEvent(this, match, manifestPath));
        } catch (IOException e) {
            // the properties may not be available yet when this message arrives
            log.warn(msg("IOException confirming data key change - clientKeyChecksum=" + clientKeyChecksum));
        } catch (Throwable e) {
            logAndClose("Problem sending a data key changed - clientKeyChecksum=" + clientKeyChecksum, e);
        }
    }

    /**
     * Only queues a user-requested maintenance job when the entity is used for backup; errors
     * close the session.
     */
    @Override
    public void maintainArchive(final boolean required) {
        try {
            if (isUsingForBackup()) {
                if (required) {
                    log.info(msg("REQUIRED MAINTENANCE REQUESTED"));
                }
                getBackupManager().getMaintenanceManager().addUserRequestedMaintJob(getSourceId(), getTargetId(),
                        required);
            } else {
                log.info(msg("Archive maintenance requested but NOT USING!"));
            }
        } catch (Throwable e) {
            logAndClose("Problem maintaining archive!", e);
        }
    }

    /**
     * Order: the base class starts the run, the backup manifest is opened for the writes that
     * follow, the not-OK timer and per-run stats are reset, capacity is checked, stats are sent so
     * the source sees any new out-of-space state, and the checksum setting is read for this run.
     * Any failure closes the session with a manifest check.
     */
    @Override
    public void backupStarted(final Long backupSetId) {
        try {
            super.backupStarted(backupSetId);

            backupManifest = getManifestMgr().openManifest();
            resetNotOkToBackupTimestamp();

            BackupStats stats = getStats();
            stats.resetBackupRunStats();

            // check for out of space
            capacityManager.checkCapacity(false);

            // send stats (in case out of space occurred)
            sendBackupStatsToRemote();

            checksumIncomingBackupData = getBackupManager().getConfig().checksumIncomingBackupData.getValue()
                    .booleanValue();
            if (checksumIncomingBackupData) {
                log.info(msgShort("Checksum incoming backup data is TRUE"));
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Problem starting backup!", e);
        }
    }

    /**
     * The started event reports the remaining file and byte counts last received through
     * setBackupUsageStats.
     */
    @Override
    protected BackupStartedEvent getBackupStartedEvent(final Long backupSetId) {
        // now send notice that we have started
        BackupServerStats stats = getStats();
        int numFilesTodo = stats.getNumRemainingFilesToBackup();
        long numBytesTodo = stats.getNumRemainingSourceBytes();
        return new BackupStartedEvent(this, numFilesTodo, numBytesTodo);
    }

    /**
     * The last-backup timestamps are updated before the stop itself, so listeners of the stop see
     * the new times.
     */
    @Override
    public void backupStopped(final Long backupSetId,
                              final BackupStopCode stopReasonCode,
                              final long lastBackupTimestamp,
                              final long lastCompletedBackupTimestamp) {
        updateLastBackupTimes(lastBackupTimestamp, lastCompletedBackupTimestamp);

        backupStopped(backupSetId, stopReasonCode);
    }

    /**
     * The source finished its run (every file to do was sent): a normal stop that records now as both the last and the
     * last completed backup time.
     */
    public void backupCompleted() {
        final long now = System.currentTimeMillis();
        backupStopped(null, BackupStopCode.NORMAL, now, now);
    }

    /**
     * Does nothing unless a backup is running. The session stopwatch is stopped and the estimated
     * free space reset to -1 before the base class stops the run. Then come the event, the stats
     * to the source, a priority reduce check, closing the backup manifest and post-backup cleanup.
     */
    @Override
    public void backupStopped(final Long backupSetId, final BackupStopCode stopReasonCode) {
        if (isBackingUp()) {
            // calculate and update runtime properties before calling super
            BackupServerStats stats = getStats();
            stats.getSessionStopwatch().stop();

            // reset estimated free space
            stats.setEstimatedFreeSpace(-1);

            super.backupStopped(backupSetId, stopReasonCode);
            sendEvent(new BackupStoppedEvent(this, stopReasonCode));
            sendBackupStatsToRemote();

            // see if we need to compact the FMF for this server and schedule the maintenance job
            enqueueReduceJob(true);

            // close the backup manifest
            closeBackupManifest();

            cleanupAfterBackup();
        }
    }

    /**
     * Nulling the field makes isOkToBackup reject writes that arrive after the run ended.
     */
    private void closeBackupManifest() {
        getManifestMgr().closeManifest(backupManifest);
        backupManifest = null;
    }

    /**
     * A finished restore may have left a reduce pending, so it is queued with priority.
     */
    @Override
    public void restoreStopped(final RestoreJob job) {
        super.restoreStopped(job);

        // see if we need to compact the FMF for this server
        enqueueReduceJob(true);
    }

    /**
     * A message goes out when the state changed, or whenever outOfSpaceStats is non-null, so
     * repeated out-of-space reports are re-sent while clearing is sent only once. It is sent only
     * when connected, and a send failure closes the session.
     */
    @Override
    public boolean setOutOfSpace(final OutOfSpaceStats outOfSpaceStats) {
        boolean changed = super.setOutOfSpace(outOfSpaceStats);

        // if we are now out of space or just were not out of space send out of space event to remote server
        if (changed || (outOfSpaceStats != null)) {
            try {
                if (isConnected()) {
                    sendMessage(new OutOfSpaceMessage(outOfSpaceStats));
                }
            } catch (Throwable e) {
                logAndClose("Problem sending out of space msg!", e);
            }
        }

        return changed;
    }

    /**
     * Failures are only traced, so a lost stats message never costs the connection.
     */
    @Override
    public void sendBackupStatsToRemote() {
        try {
            sendMessage(new BackupServerStatsMessage(getStats()));
        } catch (Throwable e) {
            // report the problem but leave the connection alone
            log.trace(msg("Problem sending remote stats...e=" + e));
        }
    }

    /**
     * Only stats whose source and target guids match this entity's ids are applied. They go into
     * the live stats, and the counts and timestamps into the properties, persisted through
     * storePeriodically when loadable. Stats for another pairing are only logged, and the usage
     * event is forwarded in both cases.
     */
    @Override
    public void setBackupUsageStats(final BackupUsageStats usageStats) {
        if ((getSourceId() == usageStats.getSourceGuid()) && (getTargetId() == usageStats.getTargetGuid())) {
            // set local stats
            BackupServerStats stats = getStats();
            stats.setBackupSystemStarted(usageStats.isBackupSystemStarted());

            // scanning stats
            boolean scanning = usageStats.isScanning();
            // Computed before setScanning overwrites the old value; it decides whether a progress
            // line is logged below.
            boolean scanningChanged = stats.isScanning() != scanning;
            stats.setScanning(scanning);
            stats.setNumFilesScanned(usageStats.getNumFilesScanned());
            stats.setNumBytesScanned(usageStats.getNumBytesScanned());

            // backup progress
            stats.setNumRemainingFilesToBackup(usageStats.getNumRemainingFilesToBackup());
            stats.setNumRemainingSourceBytes(usageStats.getNumRemainingSourceBytes());
            stats.setSessionSourceBytesCompleted(usageStats.getSessionSourceBytesCompleted());
            stats.setSessionCompletedRateInBytesPerSec(usageStats.getSessionCompletedRate());

            // update persisted stats
            ITargetArchiveProperties p = getManifestMgr().getPropertiesWithoutInitializing();
            if (p != null) {
                p.setNumFilesScanned(usageStats.getNumFilesScanned());
                p.setNumBytesScanned(usageStats.getNumBytesScanned());
                p.setNumRemainingFiles(usageStats.getNumRemainingFilesToBackup());
                p.setNumRemainingBytes(usageStats.getNumRemainingSourceBytes());
                p.setLastBackupTimestamp(usageStats.getLastBackupTimestamp());
                p.setLastCompletedBackupTimestamp(usageStats.getLastCompletedBackupTimestamp());
                try {
                    p.storePeriodically();
                } catch (IOException e) {
                    log.warn("Problem storing props: backupId={}", getBackupId(), e);
                }
            }

            // log event if changed
            if (scanningChanged) {
                log.info(stats.toProgressString());
            }
        } else {
            log.info("Reporting other usage stats. " + usageStats);
        }

        // forward event
        sendEvent(new BackupUsageStatsEvent(this, usageStats));
    }

    /**
     * Ignored when isOkToBackup fails. With checksumming on, the MD5 of the data buffer must equal
     * the block's backup checksum, otherwise the DebugException lands in the catch-all and closes
     * the session. An over-large data file is turned into an out-of-space state, and a closed data
     * file only advances the not-OK timer.
     */
    @Override
    public void saveBackupData(final BackupData backupData) {
        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping save backup data - backupData=" + backupData));
                return;
            }

            // checksum calculation
            if (checksumIncomingBackupData) {
                ByteBuffer buf = backupData.getDataBuffer();

                // check against confirm checksum
                byte[] confirm = MD5Digest.generateChecksum(buf).array();
                if (!ByteArray.equals(confirm, backupData.getBackupChecksum().array())) {
                    // enhanced logging based on system property
                    boolean dumpBlock = SystemProperties.getOptionalBoolean("c42.dumpFailedIncomingBlock", false);
                    if (dumpBlock) {
                        BlockDebugging.dumpBlockForDebugging(getManifestMgr(), backupData,
                                ", confirmChecksum=" + ByteArray.asHex(confirm) + ", s=" + getSessionId());
                    }

                    // The buffer's remaining length and whether it equals the declared backup
                    // length are added to the error to tell truncation apart from corrupted
                    // content.
                    int bufLen = buf.remaining();
                    throw new DebugException("saveBackupData: backup checksum FAILED! " + "calculatedChecksum="
                            + new MD5Value(confirm) + ", backupData=" + backupData + ", bufLen=" + bufLen + ", lenMatch="
                            + (bufLen == backupData.getBackupLength()) + ", s=" + getSessionId());
                }
            }

            backupManifest.saveBackupData(backupData);
            gatherRate();

            // update stats
            BackupServerStats stats = getStats();
            // Received bytes are counted by source length, while receive throughput is measured in
            // backup (stored) bytes over this call's elapsed time.
            stats.adjustNumSourceBytesReceived(backupData.getSourceLength());
            stats.getReceiveDuration().addTimeAndBytes(System.currentTimeMillis() - start, backupData.getBackupLength());
        } catch (DataFileTooLargeException e) {
            long dataSize = getManifestMgr().createBackupStats().getDataSize();
            String msg = msg("Data file TOO LARGE during saveBackupData! Indicating OUT OF SPACE! " + "- dataSize="
                    + dataSize + ", backupData=" + backupData + ", " + e);
            log.warn(msg, new DebugException(msg, e));
            // DATA_FILE_TOO_LARGE goes through setOutOfSpace, which also tells the source.
            OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE);
            setOutOfSpace(oos);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file closed during saveBackupData! - backupData=" + backupData + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Problem saving backup data!", e);
        }
    }

    private void resetNotOkToBackupTimestamp() {
        notOkToBackupTimestamp = 0;
    }

    /**
     * Checks in order: a backup is running, the capacity manager has space, and the backup
     * manifest is open. Any failure also starts or advances the not-OK timer.
     */
    private boolean isOkToBackup() {
        boolean ok = true;

        if (!isBackingUp()) {
            ok = false;
        } else if (!capacityManager.hasSpace()) {
            log.debug(msg("OUT OF SPACE!"));
            ok = false;
        } else if (backupManifest == null) {
            log.debug(msg("NULL BACKUP MANIFEST! " + backupManifest));
            ok = false;
        }

        if (!ok) {
            notOkToBackup();
        }

        return ok;
    }

    /**
     * The first failure stamps the time; a later failure more than 10,000 ms after that stamp
     * closes the session and clears it. For example, a stamp at 1,000 and a failure at 11,001
     * gives 10,001 and closes the session. A passing check does not clear the stamp; only
     * backupStarted and the close do.
     */
    private void notOkToBackup() {
        long now = System.currentTimeMillis();
        if (notOkToBackupTimestamp == 0) {
            notOkToBackupTimestamp = now;
        } else if ((now - notOkToBackupTimestamp) > NOT_OK_DURATION) {
            String msg = "Not OK to backup duration exceeded. duration(ms)=" + (now - notOkToBackupTimestamp)
                    + " - CLOSING SESSION!";
            logAndClose(msg, new DebugException(msg));
            resetNotOkToBackupTimestamp();
        }
    }

    /**
     * Writes the completed file version with the current keep-block state, then counts one fewer
     * remaining file. A closed data file only advances the not-OK timer, while other failures
     * close the session.
     */
    @Override
    public void saveBackupFile(final SecureFileVersion fileVersion, final VersionData versionData) {
        if (log.isTraceEnabled()) {
            log.trace("saveBackupFile(): idPair={}, fileVersion={}, versionData={}", getIdPair(), fileVersion,
                    versionData);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping save backup file - fileVersion=" + fileVersion));
                return;
            }

            backupManifest.saveBackupFile(fileVersion, versionData, getKeepBlockState());
            log.trace("{} Saved: {} ({} bytes)", getSourceId(), fileVersion.getFileId(), versionData.getSourceLength());
            gatherRate();

            // update stats
            BackupServerStats stats = getStats();
            stats.adjustNumRemainingFilesToBackup(-1);
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during saveBackupFile! - fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Problem saving a completed backup file! - fileVersion=" + fileVersion, e);
        }
    }

    /**
     * Only the metadata of the file's latest version changed at the source: its metadata block and source
     * last-modified time are written through the open backup manifest.
     */
    public void updateMetadata(final FileId fileId, final long metadataBlockNumber, final long sourceLastModified) {
        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping update metadata - fileId=" + fileId));
                return;
            }

            // Writes go straight to the file manifest; the data blocks are untouched.
            backupManifest.getFileManifest().updateMetadata(fileId, metadataBlockNumber, sourceLastModified);
            gatherRate();

            BackupServerStats stats = getStats();
            // Counted like saveBackupFile, as one file finished.
            stats.adjustNumRemainingFilesToBackup(-1);
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during updateMetadata! - fileId=" + fileId + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Problem updating metadata! - fileId=" + fileId, e);
        }
    }

    /**
     * Like saveBackupFile, but the remaining-file count is not changed; only the receive time is
     * added.
     */
    @Override
    public void deleteBackupFile(final SecureFileVersion fileVersion) {
        if (log.isTraceEnabled()) {
            log.trace("deleteBackupFile(): idPair={}, fileVersion={}", getIdPair(), fileVersion);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping delete backup file - fileVersion=" + fileVersion));
                return;
            }

            backupManifest.deleteBackupFile(fileVersion);
            gatherRate();

            // update stats
            BackupServerStats stats = getStats();
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during deleteBackupFile! - fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Problem deleting a backup file - fileVersion=" + fileVersion, e);
        }
    }

    /**
     * The manifest is asked to delete the file's entry and record the removal at the given
     * timestamp (DELETE_FMF_AND_WRITE_REMOVED); the remaining count is not changed.
     */
    @Override
    public void removeBackupFile(final FileId fileId, final long timestamp) {
        if (log.isTraceEnabled()) {
            log.trace("removeBackupFile(): idPair={}, fileId={}", getIdPair(), fileId);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping remove backup file - fileId=" + fileId));
                return;
            }

            backupManifest.removeBackupFile(fileId, timestamp,
                    AgentManifest.RemoveBackupFileReason.DELETE_FMF_AND_WRITE_REMOVED);
            gatherRate();

            // update stats
            BackupServerStats stats = getStats();
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during removeBackupFile! - fileId=" + fileId + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Problem during removeBackupFile - fileId=" + fileId, e);
        }
    }

    /**
     * Needs hosted-restore permission for the job's source, otherwise RestoreNotReadyMessage is
     * sent. A previous remote restore is stopped without cancelling before the new queue is built.
     * A failed maintenance interrupt is only warned about. Failures are logged without closing the
     * session.
     */
    @Override
    public void startRemoteRestore(final SecureRestoreJob job) {
        try {
            // make sure that we have hosted backup
            boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(job.getSourceId());
            if (!hostedPerm) {
                log.warn(msg("HOSTED permission missing when starting restore - " + job));
                sendMessage(new RestoreNotReadyMessage());
                return;
            }

            // start the restore
            log.info(msg("Starting a remote restore. " + job));
            job.setLocalRestore(false);
            stopRemoteRestore(false);
            ManifestManager manager = getManifestManagerForRestore(job);
            if (manager != null) {
                // try to interrupt any maintaining
                boolean ok = interruptMaintaining();
                if (!ok) {
                    log.warn(msg("Remote Restore: Failed to interrupt maintaining job!"));
                }

                RemoteRestoreQueue rrq = new RemoteRestoreQueue(this, manager, job);
                // Published under the lock that stopRemoteRestore uses to compare and clear, and
                // set before start so a stop racing with start can see it.
                synchronized (this) {
                    remoteRestoreQueue = rrq;
                }
                rrq.start();
            } else {
                // indicate that a remote restore isn't possible at this time
                log.warn(msg("Remote Restore: No ManifestManager found! Remote restore NOT READY! " + job));
                sendMessage(new RestoreNotReadyMessage());
            }
        } catch (Throwable e) {
            log.error(msg("Problem starting remote restore! - e=" + e), e);
        }
    }

    /**
     * Without a push packet the job's source id selects this archive or a related one, initialized
     * by getManifestManager. A push restore needs the backup manager to validate the job; the
     * resulting source replaces pushRestoreRelatedSource, and its manager is built lazily and not
     * initialized here. An unknown push source gives null.
     */
    private TargetManifestManager getManifestManagerForRestore(final RestoreJob job) {
        PushRestorePacket pushRestorePacket = job.getPushRestorePacket();
        if (pushRestorePacket == null) {
            return getManifestManager(job.getSourceId());
        }

        // See if we know about the other server by guid.
        IBackupIdentity otherIdentity = getBackupManager().validatePushRestoreJob(job);
        if (otherIdentity != null) {
            // Set RelatedSource for the push restore source.
            pushRestoreRelatedSource = new RelatedSource(otherIdentity);
            return pushRestoreRelatedSource.getManager();
        } else {
            return null;
        }
    }

    @Override
    public void stopRemoteRestore(final boolean cancelled) {
        stopRemoteRestore(cancelled, RESTORE_QUEUE_STOP_DELAY);
    }

    /**
     * The queue is stopped outside the lock, then the field is cleared only if it still holds that
     * same queue, so a queue installed meanwhile by startRemoteRestore is kept.
     */
    @Override
    public void stopRemoteRestore(final boolean cancelled, long waitTime) {
        RemoteRestoreQueue rrq = remoteRestoreQueue;
        if (rrq != null) {
            log.info(msg("Stopping a remote restore. waitTime=" + waitTime));
            rrq.stop(cancelled, waitTime);
            synchronized (this) {
                if (remoteRestoreQueue == rrq) {
                    remoteRestoreQueue = null;
                }
            }
        }
    }

    /**
     * Restores from the archive held here into this computer's files (a restore job whose target is this
     * computer): the job gets the data key that opens the archive, a running local restore is stopped first,
     * and a failure is only logged.
     */
    public void startLocalRestore(final SecureRestoreJob job, final byte[] dataKey) {
        try {
            log.info(msg("Starting a local restore. " + job));
            stopLocalRestore();
            job.setLocalRestore(true);
            // The job carries the data key that opens the archive for this computer's own restore.
            job.setDataKey(new DataKey(dataKey, false));
            ManifestManager manager = getManifestManagerForRestore(job);
            if (manager != null) {
                if (!interruptMaintaining()) {
                    log.warn(msg("Local Restore: Failed to interrupt maintaining job!"));
                }
                LocalRestoreQueue lrq = new LocalRestoreQueue(this, manager, job);
                // Set before start so isRestoreJob and the stats getters see the queue as soon as
                // it runs.
                localRestoreQueue = lrq;
                lrq.start();
            } else {
                log.warn(msg("Local Restore: No ManifestManager found! " + job));
            }
        } catch (Throwable e) {
            log.error(msg("Problem starting local restore! - e=" + e), e);
        }
    }

    /**
     * Stops the local restore, if any, waiting up to RESTORE_QUEUE_STOP_DELAY; the job's cancel flag stays as
     * it is.
     */
    public void stopLocalRestore() {
        stopLocalRestore(null, RESTORE_QUEUE_STOP_DELAY);
    }

    /**
     * @param cancelled the job's new cancel flag, or null to leave it
     */
    public void stopLocalRestore(final Boolean cancelled, final long waitTime) {
        LocalRestoreQueue lrq = localRestoreQueue;
        if (lrq != null) {
            log.info(msg("Stopping a local restore. waitTime=" + waitTime));
            localRestoreQueue = null;
            lrq.stop(cancelled, waitTime);
        }
    }

    /** True while a local restore is queued here (until it is stopped, also after it ends). */
    public boolean isRestoreJob() {
        return localRestoreQueue != null;
    }

    /** The job of the local restore, or null. */
    public RestoreJob getRestoreJob() {
        LocalRestoreQueue lrq = localRestoreQueue;
        return lrq != null ? lrq.getRestoreJob() : null;
    }

    /** The progress of the local restore, or null when there is none (or it has not started). */
    public RestoreStats getLocalRestoreStats() {
        LocalRestoreQueue lrq = localRestoreQueue;
        return lrq != null ? lrq.getLocalRestoreStats() : null;
    }

    /**
     * Passes the allotment and the all-related flag through to the capacity manager.
     */
    @Override
    public void setAllottedCapacity(final long allotted, final boolean allRelated) {
        capacityManager.setAllottedCapacity(allotted, allRelated);
    }

    @Override
    public void checkCapacity() {
        capacityManager.checkCapacity();
    }

    @Override
    public long getEstimatedFreeSpace() {
        return capacityManager.getEstimatedFreeSpace();
    }

    /**
     * The two paths are compared as java.io.File objects, so equality follows File.equals on
     * abstract pathnames rather than raw string equality; only a different path goes through
     * setManifestPath.
     */
    @Override
    public void updateManifestPath(final String manifestPath) throws IOException {
        // make sure we really need to do this by checking against the current path
        String oldManifestPath = getManifestMgr().getManifestPath();
        if (!new File(oldManifestPath).equals(new File(manifestPath))) {
            setManifestPath(manifestPath);
        } else {
            log.trace("Manifest path is the same...no change necessary. - this=" + this);
        }
    }

    /**
     * For every old path except NULL_MANIFEST_PATH being replaced by a non-blank one, the change
     * is bracketed: not ready with MANIFEST_NOT_INITIALIZED before the switch, and a ready check
     * after. In between the manager takes the new path and is re-initialized only when used for
     * backup. Out of space is cleared since it described the old location.
     */
    @Override
    public void setManifestPath(final String manifestPath) {
        ManifestManager mm = getManifestMgr();

        String oldManifestPath = mm.getManifestPath();
        log.info("Changing the manifest path. manifestPath={}, oldManifestPath={}, this={}", manifestPath,
                oldManifestPath, this);

        boolean skip = "NULL_MANIFEST_PATH".equals(oldManifestPath) && StringUtils.isNotBlank(manifestPath);
        if (!skip) {
            // indicate that we can accept a new manifest
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }

        // set the new manifest path
        mm.setNewManifestPath(manifestPath);

        // avoids trying to initialize when backups are turned off.
        if (isUsingForBackup()) {
            // try to re-initialize under the new path
            log.debug(msg("New manifest path; re-initializing."));
            mm.initialize();
        }

        // clear out of space and availability indicators in case they are related to previous manifest path
        setOutOfSpace(null);

        if (!skip) {
            // set ok to backup (once the path, if any, is initialized)
            backupReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }
    }

    /**
     * Queues PruneFileHistoriesWork only when used for backup; the return value tells whether it
     * was queued.
     */
    @Override
    public boolean pruneFileHistories() {
        if (isUsingForBackup()) {
            getBackupManager().enqueueBackupWork(new PruneFileHistoriesWork(this));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null both when the properties hold no key and when loading them throws; the error is only
     * logged.
     */
    @Override
    public IEncryptedArchiveKey getSecureDataKey() {
        try {
            ITargetArchiveProperties props = getManifestMgr().getProperties();
            IEncryptedArchiveKey key = props.getSecureDataKey();
            if (key != null) {
                return key;
            } else {
                log.info(msg("No secureDataKey!"));
                return null;
            }
        } catch (Throwable e) {
            String msg = msg("Problem getting secure data key! " + e);
            log.warn(msg, new DebugException(msg, e));
            return null;
        }
    }

    /**
     * This entity's own manager when the id matches, otherwise a related source's manager by id.
     * Null when the source is unknown or initialize() fails, which the query methods turn into
     * NOT_INITIALIZED.
     */
    private TargetManifestManager getManifestManager(final long sourceId) {
        TargetManifestManager mgr;
        if (getSourceId() == sourceId) {
            mgr = getManifestMgr();
        } else {
            mgr = getRelatedManifestManager(sourceId);
        }

        // make sure that the manager is initialized
        if (mgr != null) {
            if (!mgr.initialize()) {
                // not initialized
                log.warn(msg("ManifestManager is NOT initialized for sourceId=" + sourceId));
                return null;
            }
        }

        return mgr;
    }

    @Override
    public void addRelatedSources(final Collection<IBackupIdentity> sources) {
        for (IBackupIdentity source : sources) {
            // add related source for this source
            addRelatedSource(source);
        }
    }

    /**
     * The key pairs the source's guid with this target id; adding the same source again replaces
     * its entry.
     */
    @Override
    public void addRelatedSource(final IBackupIdentity source) {
        String key = BackupId.getIdPair(source.getGuid(), getTargetId());
        synchronized (relatedSources) {
            log.trace(msg("Adding a related source=" + source));
            relatedSources.put(key, new RelatedSource(source));
        }
    }

    private TargetManifestManager getRelatedManifestManager(final long sourceId) {
        String key = BackupId.getIdPair(sourceId, getTargetId());
        // Sanity check. The key should never match this source. We should be getting the main manager for that.
        assert !getIdPair().equals(key);

        TargetManifestManager manager;
        synchronized (relatedSources) {
            RelatedSource entry = relatedSources.get(key);
            manager = (entry != null) ? entry.getManager() : null;
        }

        return manager;
    }

    /**
     * Releases managers from a snapshot so the map lock is not held during release; the entries
     * themselves stay in the map.
     */
    private void closeRelatedSources() {
        Collection<RelatedSource> copy = getRelatedSources();
        for (RelatedSource related : copy) {
            related.closeManager();
        }

        closePushRestoreRelatedSource();
    }

    private void closePushRestoreRelatedSource() {
        RelatedSource rs = pushRestoreRelatedSource;
        if (rs != null) {
            rs.closeManager();
        }
    }

    /**
     * Returns a new list built under the lock, so callers can iterate while sources are added.
     */
    @Override
    public Collection<RelatedSource> getRelatedSources() {
        // create a copy of the related sources
        Collection<RelatedSource> list;
        synchronized (relatedSources) {
            list = new ArrayList<RelatedSource>(relatedSources.values());
        }

        return list;
    }

    /**
     * Sums this archive's manifest size with each related one's. Calling getManager here builds
     * any related manager not yet created; sources without a manifest path are skipped.
     */
    @Override
    public long getSizeOfAllRelatedManifests() {
        long total = getManifestMgr().getManifestSize();

        Collection<RelatedSource> copy = getRelatedSources();
        for (RelatedSource related : copy) {
            ManifestManager relatedMgr = related.getManager();
            if (relatedMgr != null) {
                total += relatedMgr.getManifestSize();
            }
        }

        return total;
    }

    @Override
    public SecureFileVersionSet getChildrenFileVersions(final BackupQueryData backupQueryData) throws IOException {
        return getChildrenFileVersions(backupQueryData, null);
    }

    /**
     * A query for the root file id also requires hosted-restore permission; without it the result
     * is an empty set with EXPIRED for the client to inspect. Without a manager or open manifest
     * the result is empty with NOT_INITIALIZED. The manifest is always closed after the lookup.
     */
    @Override
    public SecureFileVersionSet getChildrenFileVersions(final BackupQueryData backupQueryData,
            final FileVersionSetBatch batch) throws IOException {
        log.trace("getChildrenFileVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);

        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            AgentManifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    // make sure that we aren't doing a root level restore without proper permissions
                    if (FileId.ROOT_ID.equals(backupQueryData.getFileId())) {
                        boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(backupQueryData.getSourceId());
                        if (!hostedPerm) {
                            log.info(msg("HOSTED permission missing when viewing restore tree - " + backupQueryData));
                            backupQueryData.setErrorCode(BackupQueryErrorCode.EXPIRED);
                            // return an empty, unencrypted set indicating we were blocked;
                            // client is to look for errorCode set on result
                            return new SecureFileVersionSet();
                        }
                    }

                    return manifest.getChildrenFileVersions(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted(), batch);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }

        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet();
    }

    /**
     * Same open, query and close pattern; a missing manager or manifest gives an empty VersionSet
     * with NOT_INITIALIZED.
     */
    @Override
    public VersionSet getAllVersions(final BackupQueryData backupQueryData) throws IOException {
        log.trace("getAllVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);

        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            AgentManifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getVersionSet(backupQueryData.getFileId());
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }

        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new VersionSet();
    }

    /**
     * A timestamp of 0 means no limit, and the bound is inclusive. For example, with timestamp 500
     * and versions at 400, 500 and 600, the result holds 400 and 500. An error code set by
     * getAllVersions stays on backupQueryData.
     */
    @Override
    public VersionSet getAllEarlierVersions(final BackupQueryData backupQueryData) throws IOException {
        log.trace("getAllEarlierVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);

        VersionSet vs = new VersionSet();
        long timestamp = backupQueryData.getTimestamp() == 0 ? Long.MAX_VALUE : backupQueryData.getTimestamp();

        VersionSet tempSet = getAllVersions(backupQueryData);
        for (Version v : tempSet.getVersions()) {
            if (v.getTimestamp() <= timestamp) {
                vs.add(v);
            }
        }

        return vs;
    }

    @Override
    public FileContents getFileContents(final BackupQueryData backupQueryData) throws IOException {
        return getFileContents(backupQueryData, null);
    }

    /**
     * The callback is passed through to the manifest for progress. A missing manager or manifest
     * returns empty contents for the requested file id with NOT_INITIALIZED.
     */
    @Override
    public FileContents getFileContents(final BackupQueryData backupQueryData,
            final FileContents.ProgressCallback callback) throws IOException {
        log.trace("getFileContents(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);

        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            AgentManifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getFileContents(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted(), callback);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }

        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new FileContents(backupQueryData.getFileId());
    }

    /**
     * One lookup for many file ids at the query's timestamp and deleted-file setting; failure
     * handling is the same as the other queries.
     */
    @Override
    public SecureFileVersionSet getClosestFileVersionForAll(final BackupQueryData backupQueryData,
            final Collection<FileId> fileIds) throws IOException {
        log.trace("getClosestFileVersionsForAll(): idPair={}, backupQueryData={}, #fileIds={}", getIdPair(),
                backupQueryData, fileIds.size());

        TargetManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            AgentManifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileIds, backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted());
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }

        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet();
    }

    /**
     * Delegates to getFileVersion with timestamp 0.
     */
    @Override
    public SecureFileVersion getLatestFileVersion(final FileId fileId, final long sourceId) throws IOException {
        log.trace("getLatestFileVersion(): idPair={}, fileId={}, sourceId={}", getIdPair(), fileId, sourceId);

        return getFileVersion(fileId, sourceId, 0);
    }

    /**
     * Unlike the other lookups it sets no error code; a missing manager or manifest just returns
     * null.
     */
    @Override
    public SecureFileVersion getFileVersion(final FileId fileId, final long sourceId, final long timestamp)
            throws IOException {
        log.trace("getLatestFileVersion(): idPair={}, fileId={}, sourceId={}", getIdPair(), fileId, sourceId);

        ManifestManager m = getManifestManager(sourceId);
        if (m != null) {
            AgentManifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileId, timestamp);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }

        return null;
    }

    /**
     * Walks from the file's history to its version at the timestamp, to that version's metadata
     * block number, to the stored block. Null is returned when there is no version, the block
     * number is -1, or the block is absent or removed. The block is decoded with the given ciphers
     * and parsed by the metadata services; any failure there becomes a DebugRuntimeException. The
     * restore tool and the manifest are both closed afterwards.
     */
    @Override
    public AMetadata getMetadata(final FileId fileId,
                                 final long sourceId,
                                 final BackupCiphers ciphers,
                                 final long timestamp) throws IOException {
        ManifestManager mm = getManifestManager(sourceId);
        if (mm == null) {
            return null;
        }
        AgentManifest manifest = mm.openManifest();
        if (manifest == null) {
            return null;
        }
        try {
            FileHistory fileHistory = manifest.getFileManifest().getFileHistory(fileId);
            VersionData versionData = fileHistory.getVersionData(timestamp);
            if (versionData == null) {
                return null;
            }
            long metadataBlockNum = versionData.getMetadataBlockNumber();
            if (metadataBlockNum == -1) {
                return null;
            }

            BackupData data = manifest.getBackupData(metadataBlockNum);

            if (data == null || data.isRemoved()) {
                return null;
            }

            // read the block from the manifest
            BlockRestoreTool blockRestoreTool = new BlockRestoreTool();
            BlockRestoreChecksumTool<MD5Value> restoreTool = ClientRestoreToolFactory.createLegacyRestoreTool(
                    "RestoreMetadata" + fileId, blockRestoreTool, ciphers, this.getBackupId());
            try {
                ByteBuffer metadataBuffer = restoreTool.restoreBackupData(LegacyRestorableBlock.wrap(data), null, false);
                return metadataServices.buildMetadata(metadataBuffer);
            } catch (Exception e) {
                throw new DebugRuntimeException("Unable to build metadata", e);
            } finally {
                blockRestoreTool.close();
            }
        } finally {
            mm.closeManifest(manifest);
        }
    }

    /**
     * Allows one search per entity at a time: a second call while a batch is pending throws
     * IllegalStateException. The search runs on the single search thread, and results arrive only
     * as a SearchFileVersionsEvent.
     */
    @Override
    public void searchFileVersions(final BackupQueryData backupQueryData,
                                   final String searchRegex,
                                   final boolean fileNameOnly,
                                   final BackupCiphers ciphers,
                                   final FileVersionSetBatch batch) {
        synchronized (this) {
            if (searchBatch != null) {
                throw new IllegalStateException("A file version search is already in progress");
            }
            searchBatch = batch;
        }
        searchExecutor.execute(() -> {
            searchFileVersionsImpl(backupQueryData, searchRegex, fileNameOnly, ciphers, batch);
        });
    }

    /**
     * Always searches this entity's own manifest, whatever source id the query carries. A missing
     * manifest, missing hosted permission, CryptoException or IOException each set a distinct
     * error code and leave the result set null. The event is sent in every case, with the batch's
     * done flag and the cipher data key. searchBatch is cleared in the finally block even if
     * sending throws.
     */
    void searchFileVersionsImpl(final BackupQueryData backupQueryData,
                                final String searchRegex,
                                final boolean fileNameOnly,
                                final BackupCiphers ciphers,
                                final FileVersionSetBatch batch) {
        try {
            log.trace("searchFileVersionsImpl(): idPair={}, searchRegex={}, backupQueryData={}", getIdPair(),
                    searchRegex, backupQueryData);

            SecureFileVersionSet fileVersionSet = null;
            AgentManifest manifest = getManifestMgr().openManifest();
            if (manifest == null) {
                backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
            } else {
                try {
                    boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(backupQueryData.getSourceId());
                    if (!hostedPerm) {
                        log.info(msg("HOSTED permission missing when searching restore tree - " + backupQueryData));
                        backupQueryData.setErrorCode(BackupQueryErrorCode.EXPIRED);
                    } else {
                        fileVersionSet = manifest.searchForFileVersions(searchRegex, fileNameOnly,
                                backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), ciphers, batch);
                    }
                } catch (CryptoException e) {
                    log.warn("Error searching file versions: {}", e.getMessage());
                    backupQueryData.setErrorCode(BackupQueryErrorCode.CRYPTO_EXCEPTION);
                } catch (IOException e) {
                    log.warn("Error searching file versions: {}", e.getMessage());
                    backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            }
            sendEvent(new SearchFileVersionsEvent(this, backupQueryData, fileVersionSet, batch.isDone(),
                    ciphers.getDataKey()));
        } finally {
            synchronized (this) {
                searchBatch = null;
            }
        }
    }

    /**
     * Cancels through the batch under the same lock that sets and clears it; with no search
     * running it does nothing.
     */
    @Override
    public void cancelSearchFileVersions() {
        synchronized (this) {
            if (searchBatch != null) {
                searchBatch.cancel();
            }
        }
    }

    /**
     * Streams a related source's file paths to the client in batches of RelatedPathsDataMessage,
     * skipping resource files. The last message has its final flag set, even when empty. An
     * unknown source or unopenable manifest yields a single empty final message. A disconnect
     * midway returns without the final message, and other failures close the session.
     */
    @Override
    public void sendRelatedPaths(final long sourceId) {
        try {
            boolean sendEmpty = true;

            ManifestManager mgr = getRelatedManifestManager(sourceId);
            if (mgr != null) {
                // open the manifest
                AgentManifest manifest = mgr.openManifest();
                if (manifest != null) {
                    try {
                        Stopwatch st = new Stopwatch();
                        log.debug(msg("Sending related paths for sourceId=" + sourceId));

                        FileManifest fileManifest = manifest.getFileManifest();
                        int count = 0;
                        long batchLen = 0;
                        Collection<BackupFilePathData> data = new ArrayList<BackupFilePathData>(2000);

                        IOIterator<FileManifestEntry> iter = fileManifest.fileManifestEntryIterator();
                        while (iter.hasNext()) {
                            // sanity check to make sure we are connected
                            if (!isConnected()) {
                                log.info(msg("sendRelatedPaths: disconnected!"));
                                return;
                            }

                            FileManifestEntry entry = iter.next();
                            count++;

                            SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
                            if (!backupFile.isResourceFile()) {
                                FileId fileId = backupFile.getFileId();
                                byte[] encPathBytes = backupFile.getEncPathBytes();
                                byte[] encPathTypeStructure = backupFile.getEncPathTypeStructure();

                                // assume path data makes up most of the size
                                batchLen += fileId.length() + encPathBytes.length + encPathTypeStructure.length;
                                data.add(new BackupFilePathData(fileId, encPathBytes, encPathTypeStructure));

                                // batch based on how much data we have read
                                if (batchLen >= (1024 * 512)) {
                                    log.debug(msg("Sending batch of related paths - sourceId=" + sourceId + ", count="
                                            + count + ", batchLen=" + batchLen));
                                    sendMessage(new RelatedPathsDataMessage(data, false, sourceId));
                                    // The list and the counter restart after each send, so the
                                    // final message carries only the entries added since the last
                                    // batch.
                                    data.clear();
                                    batchLen = 0;
                                }
                            }
                        }

                        // always send the last message
                        sendMessage(new RelatedPathsDataMessage(data, true, sourceId));
                        sendEmpty = false;
                        log.debug(msg("DONE sending related paths - time(ms)=" + st.stop() + ", sourceId=" + sourceId
                                + ", #fileIds=" + count));
                    } finally {
                        mgr.closeManifest(manifest);
                    }
                }
            }

            if (sendEmpty) {
                sendMessage(new RelatedPathsDataMessage(new ArrayList<BackupFilePathData>(0), true, sourceId));
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Problem sending related paths! - e=" + e, e);
        }
    }

    /**
     * Synchronized so concurrent calls enqueue the work only once; reset allows it again.
     */
    @Override
    public synchronized void migrateManifest() {
        if (!migrationEnqueued) {
            getBackupManager().enqueueBackupWork(new MigrateManifestWork(this));
            migrationEnqueued = true;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", capacityManager=").append(capacityManager);
        if (remoteRestoreQueue != null) {
            sb.append(", remoteRestoreQueue=").append(remoteRestoreQueue);
        }
        // The related source keys are added only at trace level, under the map's lock.
        if (log.isTraceEnabled()) {
            synchronized (relatedSources) {
                sb.append(", ").append(relatedSources.keySet());
            }
        }
        sb.append("]");

        return sb.toString();
    }

    // inner classes

    /**
     * For each source we are related to we need to know about the source and lazily initialize a manifest manager
     */
    public class RelatedSource {
        /**
         * Identity of the related computer; its guid and this entity's target id define the
         * archive the manager opens.
         */
        private final IBackupIdentity source;
        // the remote source manager
        private TargetManifestManager manager;

        protected RelatedSource(final IBackupIdentity source) {
            this.source = source;
        }

        public IBackupIdentity getSource() {
            return source;
        }

        /**
         * Built lazily on first call from the backup manager's manifest path for the source plus
         * configured soft-delete and data-file-size settings. A blank path leaves it null and logs
         * a warning, and the next call tries again. Not synchronized.
         */
        public TargetManifestManager getManager() {
            if (manager == null) {
                String manifestPath = getBackupManager().buildManifestPath(source);
                if (StringUtils.isNotBlank(manifestPath)) {
                    boolean softDeleteOfFiles = getBackupManager().getConfig().softDeleteOfFiles.getValue()
                            .booleanValue();
                    long blockArchiveDataFileSize = getBackupManager().getConfig().blockArchiveDataFileSize
                            .getValue().longValue();
                    ManifestConfiguration config = new ManifestConfiguration(manifestPath, source.getGuid(),
                            getTargetId(), false, softDeleteOfFiles, blockArchiveDataFileSize);
                    manager = new TargetManifestManager(config, getThrottlerInstance());
                } else {
                    log.warn(msg("Related source doesn't have a manifestPath! " + this));
                }

                log.debug(msg("Created related manager manager - " + this));
            }

            return manager;
        }

        /**
         * Releases the manager if one was built; the field keeps the released instance.
         */
        public void closeManager() {
            if (manager != null) {
                if (log.isDebugEnabled()) {
                    log.debug(msg("Closing related manifest manager - " + this));
                }
                this.manager.release();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("RS[");
            sb.append(source.getGuid());
            if (manager != null) {
                sb.append(", ").append(manager);
            }
            sb.append("]");

            return sb.toString();
        }

    }

    /**
     * Queued work that compacts this archive's file manifest with CompactFileManifestNowRule. It
     * reports itself through maintenance stats as running in STEP_3_COMPACT_FILES and then OFF. It
     * is skipped when the archive properties say a reduce is already running.
     */
    public class PruneFileHistoriesWork extends ABackupWork {

        public PruneFileHistoriesWork(final IBackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            // run sooner than other work
            return Integer.MIN_VALUE;
        }

        @Override
        public void performWork() {
            ManifestManager mgr = BackupServerV1.this.getManifestMgr();
            AgentManifest manifest = mgr.openManifest();

            if (manifest != null) {
                try {
                    if (mgr.getProperties().isReducing()) {
                        BackupServerV1.log.warn("ALREADY REDUCING! Skipping FMF Pruning! " + BackupServerV1.this);
                        return;
                    }

                    // Create stats to send to client as we do the compact.
                    ArchiveMaintenanceStats stats = new ArchiveMaintenanceStats(BackupServerV1.this.getSourceId(),
                            BackupServerV1.this.getTargetId());
                    stats.setRunning(true);
                    stats.setReduceState(BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES);
                    BackupServerV1.this.setArchiveMaintenanceStats(stats);

                    //compact the fm for this entity
                    CompactFileManifestNowRule rule = new CompactFileManifestNowRule();
                    FileManifest fmf = manifest.getFileManifest();
                    final IThrottlerInstance ti = BackupServerV1.this.getThrottlerInstance();
                    // increment is ignored. check calls the entity throttler's check, so a
                    // ControlException it throws ends compact and lands in the catch below.
                    ProgressControl progress = new ProgressControl() {
                        @Override
                        public void increment() {
                            // do nothing
                        }

                        @Override
                        public void check() throws ControlException {
                            ti.check();
                        }
                    };
                    fmf.compact(rule, progress);

                    // done compacting
                    stats.setRunning(false);
                    stats.setReduceState(BackupArchiveProperties.ReduceState.OFF);
                    BackupServerV1.this.setArchiveMaintenanceStats(stats);
                } catch (Throwable e) {
                    DebugException d = new DebugException("Problem Pruning FMF! " + e + ", " + BackupServerV1.this,
                            e);
                    BackupServerV1.log.warn(d.getMessage(), d);
                } finally {
                    // Always closes the manifest and then releases files no other user holds.
                    mgr.closeManifest(manifest);
                    mgr.closeFilesIfUnused();
                }
            } else {
                BackupServerV1.log.info("Failed to open the Manifest for Pruning FMF...skipping. " + BackupServerV1.this);
            }
        }
    }

    /**
     * Queued by migrateManifest: running it repeats checkManifestInitialization, which reports
     * readiness or not-ready to the source.
     */
    public class MigrateManifestWork extends ABackupWork {

        public MigrateManifestWork(final IBackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            // do backups first
            return 150;
        }

        @Override
        public void performWork() {
            BackupServerV1.this.checkManifestInitialization();
        }
    }

    /**
     * Unlike maintainArchive(required), this runs whether or not the entity is used for backup. It
     * stores each requested verify flag, and on resetReduceState it stops the maintenance manager,
     * waits one second and stores reduce state OFF. It then queues a priority, user-requested job
     * with the data key info. Any exception, including an interrupted sleep, is only logged.
     */
    @Override
    public void maintainArchive(
            final boolean verifySourceLength,
            final boolean verifyRestore,
            final boolean required,
            final boolean resetReduceState,
            final DataKeyInfo dataKeyInfo) {
        // force maint past the state tracking that is checked in maintainArchive(required)
        try {
            ITargetArchiveProperties props = getManifestMgr().getProperties();

            if (verifySourceLength) {
                props.setVerifySourceLength(true).store();
            }
            if (verifyRestore) {
                props.setVerifyRestore(true).store();
            }

            if (resetReduceState) {
                getBackupManager().getMaintenanceManager().stop();
                // wait briefly after stopping maintenance before resetting the reduce state
                Thread.sleep(1000L);
                props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
            }

            // force through the maintenance
            boolean userRequested = true;
            boolean priority = true;
            getBackupManager().getMaintenanceManager().addMaintJob(getSourceId(), getTargetId(), userRequested,
                    priority, required, dataKeyInfo);
        } catch (Exception e) {
            DebugException d = new DebugException("Problem running maint {}", this, e);
            log.warn(d.getMessage(), d);
        }
    }

    @Override
    public TargetArchiveProperties getServerProperties() throws IOException {
        return getManifestMgr().getProperties();
    }

    /**
     * Initializes only when the manager is available and the entity is used for backup or
     * properties already exist. An archive needing migration is left uninitialized, and a failure
     * to load properties gives false.
     */
    @Override
    public boolean initializeArchive() {
        boolean initialized = false;
        ManifestManager mgr = getManifestMgr();
        if (mgr.isAvailable() && (isUsingForBackup() || mgr.propertiesExists())) {
            try {
                if (!mgr.getProperties().isMigrationNeeded()) {
                    initialized = mgr.initialize();
                } else {
                    log.info("Migration needed, skipping initialize when creating backup server! {}", this);
                }
            } catch (IOException e) {
                log.info("Problem getting properties when creating backup server! {}", this, e);
            }
        }
        return initialized;
    }

    @Override
    public boolean isArchiveAvailableAndExists() {
        return getManifestMgr().isAvailableAndExists();
    }

    @Override
    public Collection<SecurePathSet> getSecurePathSets() {
        return getManifestMgr().getSecurePathSets();
    }

    @Override
    public RetentionPolicy getRemoteRetentionPolicy() {
        return getManifestMgr().getRemoteRetentionPolicy();
    }

    @Override
    public ComputerGuid getSourceGuid() {
        return ComputerGuid.of(getBackupId().getSourceGuid());
    }

    @Override
    public DestinationGuid getTargetGuid() {
        return DestinationGuid.of(getBackupId().getTargetGuid());
    }

    /**
     * Always null: this class tracks no remote restore stats.
     */
    @Override
    public RestoreStats getRemoteRestoreStats() {
        return null;
    }
}
