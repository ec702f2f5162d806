/*
 * Abstract base for one end of a backup pairing, acting as client or server depending on whether
 * the runtime object is a BackupClientV1. The constructor turns the BackupConfig and the entity
 * context into a ManifestConfiguration, registers this object as the manifest manager's handler
 * and has the subclass build the manifest manager. Sessions come and go through connectToSession,
 * disconnectFromSession, closeEntity and logAndClose; each of these runs reset, which clears
 * per-connection state. Status flags such as readiness, backing up, validating and out of space
 * are mirrored into the BackupStats from getStats, and changes are announced through the
 * BackupManager's event methods. Manifest maintenance requests are queued as lowest-priority work
 * objects, each of which opens the manifest, acts on it and closes it in a finally block.
 */
package com.renrilin.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.source.SourceArchiveProperties;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.Time;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class encapsulates a backup set on either side of the backup.
 */
public abstract class BackupEntityV1 implements ManifestManager.IManifestManagerHandler, IBackupEntity {
    private static final Logger log = LoggerFactory.getLogger(BackupEntityV1.class);

    /** This delay indicates how often the client sends the ready check (6 hours). */
    protected static final long READY_CHECK_CLIENT_DEFAULT_SND_DELAY = 21600000L;

    /** This delay indicates when to stop sending ready checks and mark inactive (24 hours). */
    protected static final long READY_CHECK_SERVER_RCV_DELAY = 86400000L;

    // instance fields
    private final boolean sameOwner;
    /**
     * Derived in the constructor by comparing the source and target GUIDs; together with child it
     * feeds isThisComputer and the LOCAL/SAME/CHILD tags in toString.
     */
    private final boolean sameIdentity;
    private final boolean child;
    private final BackupManager backupManager;
    /**
     * Not volatile, so methods that read it more than once first copy it into a local. It is set
     * only by connectToSession and cleared only by disconnectFromSession; reset leaves it alone.
     */
    private ISession session;
    /**
     * Gate for sendMessage: messages go out only while this is true. authorize sets it, and reset
     * is the only place that clears it.
     */
    private boolean authorized;
    /**
     * Atomic so that setUsingForBackup can use compareAndSet and act only when the value really
     * flips.
     */
    private final AtomicBoolean usingForBackup = new AtomicBoolean(false);
    /**
     * A null value means ready, so a fresh or reset entity starts in the not-ready NOT_AVAILABLE
     * state.
     */
    private volatile BackupNotReadyCode backupNotReadyCode = BackupNotReadyCode.NOT_AVAILABLE;
    private boolean backingUp;
    private final RateChecker rateChecker;
    /**
     * Set to true by closeSession when a session exists. Cleared by reset and connectToSession.
     */
    private boolean closing;
    /**
     * Wall-clock millis of the last successful connectToSession. Zero means no connect since the
     * last reset.
     */
    private long connectTime;
    private volatile boolean validating;
    private long validateTime;
    private final boolean isBackupClient;
    /**
     * Opaque byte that only this class stores. It is reset to 0 on every reset(), and each change
     * is logged with its caller's description.
     */
    private byte keepBlockState = 0;

    /** The last time the shouldRunMaintenance condition was true. */
    private long lastShouldRunMaintenanceTimestamp;

    /** The time the ready check is next being sent. */
    private long readyCheckTime;

    /**
     * Default constructor.
     */
    protected BackupEntityV1() {
        // All final flags are false, and the manager and rate checker are null. No manifest
        // manager is created and the stats are not touched here.
        this.sameOwner = false;
        this.sameIdentity = false;
        this.child = false;

        this.backupManager = null;

        this.rateChecker = null;
        this.isBackupClient = false;
    }

    /**
     * Preferred constructor, where the source and target are known upfront.
     *
     * @param usingForBackup is this disk/archive being used to store backups? (if false, only file restore is possible)
     */
    protected BackupEntityV1(BackupEntityContext context, boolean usingForBackup) {
        IBackupIdentity source = context.getSource();
        IBackupIdentity target = context.getTarget();
        // Both flags compare the ids of the two ends directly. child is true when either end
        // reports itself as a child.
        this.sameIdentity = source.getGuid() == target.getGuid();
        this.sameOwner = source.getUserId() == target.getUserId();
        this.child = source.isChild() || target.isChild();

        this.backupManager = context.getBackupManager();
        // Chosen by runtime type, so every subclass of BackupClientV1 counts as the client side.
        // It must be set before the ManifestConfiguration below is built, because the
        // configuration receives it.
        this.isBackupClient = (this instanceof BackupClientV1);

        BackupConfig bc = backupManager.getConfig();

        boolean softDeleteOfFiles = false;
        String manifestPath = context.getManifestPath();

        // Soft delete of files is read from config only on the server side. The client always
        // passes false.
        if (!this.isBackupClient) {
            softDeleteOfFiles = bc.softDeleteOfFiles.getValue();
            if (softDeleteOfFiles) log.info("Soft delete of files ENABLED");
        }

        long blockArchiveDataFileSize = bc.blockArchiveDataFileSize.getValue();
        ManifestConfiguration config = new ManifestConfiguration(manifestPath, source.getGuid(), target.getGuid(),
            this.isBackupClient, softDeleteOfFiles, blockArchiveDataFileSize);

        config.setWeakCacheLoadFactor(bc.weakBlockCacheLoadFactor.getValue());
        config.setStrongCacheLoadFactor(bc.strongBlockCacheLoadFactor.getValue());
        config.setStrongCacheMaxSize(bc.strongBlockCacheMaxSize.getValue());
        config.setVerifyBlocksLoadFactor(bc.verifyBlocksLoadFactor.getValue());

        // Registers this entity as the manifest manager's handler, which is how manifestDirCreated
        // gets called back.
        config.setHandler(this);

        config.setUsingForBackup(usingForBackup);

        // Runs from this base constructor before the subclass constructor body, so implementations
        // see their own subclass fields still unset.
        ManifestManager manifestMgr = createManifestManagerInstance(config);
        manifestMgr.setNewManifestPath(manifestPath);

        this.usingForBackup.set(usingForBackup);

        this.rateChecker = new RateChecker();

        // copy the current started state of the backup system
        boolean backupSystemStarted = backupManager.isStarted();
        // getStats is abstract and is called here during construction, so the subclass must be
        // able to return stats at this point.
        setBackupSystemStarted(backupSystemStarted);
    }

    protected abstract ManifestManager createManifestManagerInstance(ManifestConfiguration config);

    public abstract ManifestManager getManifestMgr();

    @Override
    public ArchiveType getArchiveType() {
        return ArchiveType.ARCHIVE_V1;
    }

    /**
     * @return true if this entity is a backup client, false if it is a backup server.
     */
    @Override
    public boolean isBackupClient() {
        return this.isBackupClient;
    }

    /**
     * @return true if the backup receiver and source have the same owner id.
     */
    @Override
    public boolean isSameOwner() {
        return sameOwner;
    }

    /**
     * Unlike isChild, isSameIdentity returns true ONLY IF the receiver and source are identical.
     *
     * @return true if the backup receiver and source have the same identifiers.
     */
    public boolean isSameIdentity() {
        return this.sameIdentity;
    }

    /**
     * @return true if the source or target are children of the other. This is not the same thing as a local backup,
     *         where the source and target are the same.
     */
    @Override
    public boolean isChild() {
        return this.child;
    }

    @Override
    public boolean isThisComputer() {
        // True for a local backup (same identity) or for a parent/child pairing.
        return isSameIdentity() || isChild();
    }

    /**
     * Reset our state after disconnect.
     */
    protected void reset() {
        // Clears per-connection state but not the session field itself. connectToSession assigns
        // the new session after this runs, and disconnectFromSession nulls it before this runs.
        // The steps also close the sync handler and release the manifest manager, so any open
        // manifest resources go with the old connection.
        this.authorized = false;
        setBackupReady(BackupNotReadyCode.NOT_AVAILABLE);
        setKeepBlockState((byte) 0, "reset()");
        this.closing = false;
        this.connectTime = 0;
        this.readyCheckTime = 0;
        setValidating(false);
        this.validateTime = 0;
        closeSyncHandler();
        getManifestMgr().release();
    }

    @Override
    public void connectToSession(ISession session) {
        log.trace("{}, connect, {}: session={}",
            new Object[] { getLogName(), getIdPair(), session });
        // A session that is already closed is ignored, and the entity keeps whatever state it had.
        if (session.isClosed()) {
            log.warn(msg("connect() called but session is CLOSED " + session));
            return;
        }

        // The previous connection's state, sync handler and manifest hold are dropped before the
        // new session is stored.
        reset();
        this.session = session;
        this.closing = false;
        this.connectTime = Time.getNowInMillis();

        // start tracking the ready check time
        setReadyCheckTime();

        // Whatever handler exists is closed before the subclass creates one for the new session.
        closeSyncHandler();
        createSyncHandler();
    }

    protected abstract void createSyncHandler();

    protected abstract SyncHandler getSyncHandler();

    /**
     * @param session the session from which we are disconnecting.
     * @param disconnectReason the reason for disconnecting
     * @return true if we successfully disconnected, false if we aborted.
     */
    @Override
    public final boolean disconnectFromSession(ISession session, DisconnectReason disconnectReason) {
        // Snapshot so that both checks below see the same session even if another thread changes
        // the field.
        ISession currentSession = this.session;

        // check if the disconnecting session doesn't match the current session
        if (session != null && (currentSession != null) && (session.getSessionId() != currentSession.getSessionId())) {
            log.warn(msg("Session doesn't match during disconnect. disconnected session=" + session));
            return false;
        }

        // NOTE: this is a "soft" check to see if the "right" thing is happening
        // this shouldn't really happen -- it means we are calling disconnectFromSession
        // when we have an open session and we don't mean to!

        if ((currentSession != null) && currentSession.isDirect() && !currentSession.isClosed()) {
            log.warn("Refusing to disconnect from a direct session that is still open, disconnectReason={} session={}",
                new DebugRuntimeException("ISession not closed"), disconnectReason, currentSession);
            return false;
        }

        // ok, do disconnect
        this.session = null;
        reset();
        sendStatsChangedEvent();

        log.info(msg(Logger.processObjects("{} DISCONNECTED. {} {}", getIdPair(), disconnectReason, session)));

        // The condition checks for trace but logs at debug, attaching a fresh Exception only to
        // capture the caller's stack.
        if (log.isTraceEnabled()) {
            log.debug(msg("DISCONNECTED stack trace:"), new Exception());
        }

        return true;
    }

    @Override
    public boolean isLocalBackup() {
        // With no session the entity is never treated as local.
        ISession session = getSession();
        if (session != null) {
            return session.isDirect();
        }
        return false;
    }

    @Override
    public int getDistance() {
        // Only two distances are produced: DIRECT for a direct session, and WAN otherwise,
        // including when there is no session.
        if (isLocalBackup()) return Distance.DIRECT;
        return Distance.WAN;
    }

    @Override
    public int compareDistance(IBackupEntity other) {
        int thisDistance = getDistance();
        int otherDistance = other.getDistance();
        // Orders entities by ascending distance. Integer.compare avoids the overflow a plain
        // subtraction could hit.
        return Integer.compare(thisDistance, otherDistance);
    }

    @Override
    public long getConnectTime() {
        return this.connectTime;
    }

    protected long getReadyCheckTime() {
        return this.readyCheckTime;
    }

    protected void setReadyCheckTime() {
        this.readyCheckTime = Time.getNowInMillis();
    }

    public boolean isValidating() {
        return validating;
    }

    /**
     * Synchronized so that the field and its mirror in the stats are updated together.
     */
    public synchronized void setValidating(boolean validating) {
        this.validating = validating;
        getStats().setValidating(validating);
    }

    public long getValidateTime() {
        return validateTime;
    }

    public void setValidateTime() {
        this.validateTime = Time.getNowInMillis();
    }

    /**
     * @return the last time the shouldRunMaintenance condition was true.
     */
    public long getLastShouldRunMaintenanceTimestamp() {
        return lastShouldRunMaintenanceTimestamp;
    }

    /**
     * @param lastShouldVerifyTimestamp the last time the shouldRunMaintenance condition was true.
     */
    public void setLastShouldRunMaintenanceTimestamp(long lastShouldVerifyTimestamp) {
        this.lastShouldRunMaintenanceTimestamp = lastShouldVerifyTimestamp;
    }

    /**
     * The flag and its copy in the stats are always written as a pair.
     */
    private void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
        getStats().setBackingUp(backingUp);
    }

    /**
     * Close the entity and all sessions associated with it.
     */
    @Override
    public void closeEntity(DisconnectReason disconnectReason) {
        log.trace("{}, closeEntity, {}", getLogName(), getIdPair());
        // A local session is closed first so that the direct-session guard in
        // disconnectFromSession does not refuse an open session.
        if (isLocalBackup()) {
            closeSession(CloseSessionReason.CLOSING_ENTITY);
        }
        // Passing null skips the session-id match, so the entity disconnects from whatever session
        // it holds.
        disconnectFromSession(null, disconnectReason);
        // Files are closed before the manager is released.
        getManifestMgr().closeFiles();
        getManifestMgr().release();
        log.debug(msg("closeEntity."));
    }

    @Override
    public long dumpManifest(long dumpTimestamp, boolean includeDetails, boolean decryptFiles) {
        // The dump runs later on the backup work queue. The returned value is just the timestamp
        // passed in, not a sign that the dump finished.
        getBackupManager().enqueueBackupWork(new DumpManifestWork(this, dumpTimestamp, includeDetails, decryptFiles));
        return dumpTimestamp;
    }

    @Override
    public void verifyBlockManifest(boolean deep) {
        getBackupManager().enqueueBackupWork(new VerifyBlockManifestWork(this, deep));
    }

    @Override
    public void diagnoseBlockManifest(final boolean verifyChecksums, final boolean dumpToCSV) {
        getBackupManager().enqueueBackupWork(new DiagnoseBlockManifestWork(this, verifyChecksums, dumpToCSV));
    }

    @Override
    public void repairFileManifest() {
        getBackupManager().enqueueBackupWork(new RepairFileManifestWork(this));
    }

    @Override
    public abstract void clearManifest();

    @Override
    public boolean isConnected() {
        ISession s = this.session; // concurrency, this can be null or set by another thread
        return s != null && !s.isClosed();
    }

    @Override
    public boolean isBlacklisted() {
        ISession s = this.session; // concurrency, this can be null or set by another thread
        return s != null && s.isBlacklisted();
    }

    public boolean isClosing() {
        return closing;
    }

    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        // Clearing the code to null is what marks the entity ready. The argument is used only in
        // the log line.
        setBackupReady(null);

        log.info(msg("= Backup ready! (Previously not ready: " + notReadyCode + ") " + getStats()));
    }

    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // Going not-ready also ends any validation in progress.
        setBackupReady(notReadyCode);
        setValidating(false);

        log.info(msg("= Backup NOT ready! " + getStats()));
    }

    /**
     * Keeps the field and the stats copy in step, so that isBackupReady and the reported stats
     * agree.
     */
    private void setBackupReady(BackupNotReadyCode notReadyCode) {
        this.backupNotReadyCode = notReadyCode;
        getStats().setBackupNotReadyCode(notReadyCode);
    }

    @Override
    public boolean isBackupReady() {
        return backupNotReadyCode == null;
    }

    @Override
    public BackupNotReadyCode getBackupNotReadyCode() {
        return this.backupNotReadyCode;
    }

    @Override
    public boolean isAuthorized() {
        return authorized;
    }

    @Override
    public void authorize() {
        log.trace("{}, authorize, {}", getLogName(), getIdPair());
        this.authorized = true;
    }

    @Override
    public boolean isUsingForBackup() {
        return usingForBackup.get();
    }

    /**
     * Enable or disable this archive for backup, which will cause the manifest to be (re)initialized or removed
     * respectively.
     *
     * @param usingForBackup whether the archive should be used for backup
     * @param okToDeleteManifest whether ok to delete manifest
     */
    @Override
    public boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        // initialize (or close files depending)
        boolean changed = this.usingForBackup.compareAndSet(!usingForBackup, usingForBackup);
        if (changed) {
            if (usingForBackup) {
                log.info("Using for backup - " + getIdPair() + ", initializing manifest.");
                // The manifest is initialized before the synchronous event, so listeners already
                // see an initialized manifest.
                checkManifestInitialization();
            }

            // fire event
            sendEventSynchronously(new UsingForBackupEvent(this, usingForBackup));

            // Deletion happens only when backup use was turned off and the caller allowed it. Any
            // out-of-space state is then cleared, since the manifest it referred to is gone.
            if (!this.usingForBackup.get() && okToDeleteManifest) {
                log.info("Not using for backup - " + getIdPair() + ", deleting manifest.");
                // close and delete
                getManifestMgr().delete();

                if (getStats().isOutOfSpace()) {
                    setOutOfSpace(null);
                }
            }
        }

        return changed;
    }

    /**
     * This is a lazy call that only initializes the manifest (loads properties, opens connections) if it is being used
     * for backup.
     */
    public boolean checkManifestInitialization() {
        // if not using backup, then we don't want to init the properties/manifest
        if (isUsingForBackup()) {
            // Returns the manager's initialize result. When the archive is not used for backup it
            // returns false without touching the manifest.
            return getManifestMgr().initialize();
        }
        return false;
    }

    public void performPeriodicCheck() {
        getManifestMgr().closeFilesIfUnused();
    }

    public void gatherRate() {
        rateChecker.gatherRate();
    }

    @Override
    public abstract BackupStats getStats();

    /**
     * Sent asynchronously through the manager. sendEventSynchronously is the variant used when
     * listeners must finish first.
     */
    protected void sendStatsChangedEvent() {
        sendEvent(new BackupStatsChangedEvent(this));
    }

    @Override
    public void sendEvent(IBackupEvent event) {
        backupManager.sendEvent(event);
    }

    @Override
    public void sendEventSynchronously(IBackupEvent event) {
        backupManager.sendEventSynchronously(event);
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public long getSessionId() {
        // Returns 0 when there is no session.
        ISession mySession = this.session;
        return (mySession != null ? mySession.getSessionId() : 0);
    }

    @Override
    public void closeSession(CloseSessionReason reason) {
        closeSession(reason, null);
    }

    @Override
    public void closeSession(CloseSessionReason reason, Throwable error) {
        log.trace("{}, closeSession, {}. reason={} error={}", getLogName(), getIdPair(), reason.name(), error);
        // The closing flag is raised before asking the session to close, so isClosing is already
        // true while the close runs.
        ISession mySession = this.session;

        if (mySession != null) {
            this.closing = true;
            mySession.close(reason.name(), error);
            // !!! do NOT set mySession to null here, it messes with getSessionId etc...
        }
    }

    public final void logAndClose(String msg, Throwable e) {
        logAndClose(msg, e, false);
    }

    public final void logAndCloseWithManifestCheck(String msg, Throwable e) {
        logAndClose(msg, e, true);
    }

    /**
     * The manifest-check variant waits 100 ms and then asks whether the manifest is initialized.
     * An uninitialized manifest or a MessageException is logged as a plain warning; anything else
     * is logged with a DebugException stack trace. In every case the entity is reset, its session
     * closed with the error, and its files closed.
     */
    private void logAndClose(String msg, Throwable e, boolean checkManifest) {
        boolean initialized = false;
        if (checkManifest) {
            // sleep a bit to avoid a race condition where we ask if the manifest is open and then close it, but in the
            // mean time another component opened it, and this caused us to end up closing it for no reason
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                // interrupted
            }

            initialized = getManifestMgr().isInitializedWithoutConfirming();
        }

        if (checkManifest && !initialized) {
            // if discovering one side initially, it is normal for the other side not to be there, creating the manifest
            // will in fact fail until the other side or this side is setup to have a manifest (i.e. is usingForBackup),
            // so log as warn and move along...
            log.warn(msg(msg + " ...closing, e=" + e));
        } else if (e instanceof MessageException) {
            log.warn(msg("MessageException: " + msg + ", e=" + e));
        } else {
            DebugException d = new DebugException(msg(msg + " ...closing, e=" + e), e);
            log.warn(d.getMessage(), d);
        }

        // reset does not null the session, so the closeSession call that follows still finds it.
        reset();
        closeSession(CloseSessionReason.CLOSING_ENTITY, e);
        getManifestMgr().closeFiles();
    }

    @Override
    public void sendMessage(IMessage message) throws MessageException {
        ISession mySession = this.session;
        // Both a session and authorization are required. Calls made before authorize, or after
        // reset, throw MessageException instead of sending.
        if (mySession != null && this.authorized) {
            mySession.sendMessage(message);
        } else {
            String msg = msg("Attempting to send a message and BackupEntity is NOT connected or remote is" //
                + " NOT authorized! - message=" + message + ", authorized=" + this.authorized + ", session="
                + mySession);
            throw new MessageException(msg);
        }
    }

    @Override
    public BackupManager getBackupManager() {
        return backupManager;
    }

    @Override
    public BackupId getBackupId() {
        return getManifestMgr().getBackupId();
    }

    @Override
    public long getSourceId() {
        return getManifestMgr().getSourceId();
    }

    @Override
    public long getTargetId() {
        return getManifestMgr().getTargetId();
    }

    @Override
    public String getIdPair() {
        // The pair text is the manifest manager's BackupId rendered as a string, so it depends on
        // the manifest manager being set up.
        return getBackupId().toString();
    }

    @Override
    public long getRemoteId() {
        // The remote end is the target when acting as client, and the source when acting as
        // server.
        return (isBackupClient ? getTargetId() : getSourceId());
    }

    protected final void closeSyncHandler() {
        SyncHandler syncHandler = getSyncHandler();
        // There is no handler before the first connect, so null is tolerated.
        if (syncHandler != null) {
            syncHandler.close();
        }
    }

    @Override
    public boolean isInUse() {
        // The entity counts as busy while any one of validation, backing up or a remote restore is
        // active.
        return isValidating() || isBackingUp() || isRemoteRestoring();
    }

    @Override
    public boolean isBackingUp() {
        return this.backingUp;
    }

    public void backupStarted(Long backupSetId) {
        log.trace("{}, backupStarted(), {}: backingUp={}", getLogName(), getIdPair(), this.backingUp);
        // The flag is set before logging and the event, so listeners to the started event see
        // backingUp true.
        setBackingUp(true);

        BackupStats stats = getStats();
        log.info(msg("== Backup STARTED! " + stats.toProgressString(backupSetId) + ", throttler="
            + backupManager.getThrottlerInfo()));

        gatherRate();
        // notify others backup started
        sendEvent(getBackupStartedEvent(backupSetId));
    }

    protected abstract BackupStartedEvent getBackupStartedEvent(Long backupSetId);

    public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode) {
        log.trace("{}, backupStopped, {}: backingUp={}, isConnected={}, stopReasonCode={}",
            new Object[] { getLogName(), getIdPair(), backingUp, isConnected(), stopReasonCode });
        setBackingUp(false);

        // on disconnect use the current stats, otherwise create the completed backup stats
        boolean disconnect = (stopReasonCode != null && (stopReasonCode == BackupStopCode.DISCONNECT));
        BackupStats stats = (disconnect ? getManifestMgr().getStats() : getManifestMgr().createBackupStats());

        gatherRate();
        log.info(msg("== Backup "
            + (stopReasonCode == BackupStopCode.NONE ? "COMPLETED" : ("STOPPED (" + stopReasonCode + ")")) + "! "
            + stats.toProgressString(backupSetId)));
    }

    protected void cleanupAfterBackup() {
        getManifestMgr().closeFilesIfUnused();
    }

    protected void updateLastBackupTimes(long lastBackupTimestamp, long lastCompletedBackupTimestamp) {
        // Nothing is recorded unless the last backup time is positive. The completed time is
        // written only when it too is positive; for example, (5000, 0) updates the last backup
        // time and leaves the completed time as it was.
        boolean backupActivity = (lastBackupTimestamp > 0);
        if (backupActivity) {
            BackupStats stats = getStats();
            stats.setLastBackupTimestamp(lastBackupTimestamp);
            if (lastCompletedBackupTimestamp > 0) {
                stats.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
            }

            // only update properties if we have them initialized to avoid a bunch of time spent in initializing them
            // that we might not otherwise need.
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setLastBackupTimestamp(lastBackupTimestamp);
                if (lastCompletedBackupTimestamp > 0) {
                    props.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
                }

                try {
                    props.store();
                } catch (RuntimeException e) {
                    log.warn("Problem storing props: backupId={}", getBackupId(), e);
                }
            }
        }
    }

    @Override
    public boolean isArchiveBeingMaintained() {
        ArchiveMaintenanceStats maintStats = getStats().getArchiveMaintenanceStats();
        // No maintenance stats means no maintenance running.
        return (maintStats != null && maintStats.isRunning());
    }

    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        log.trace(msg("setArchiveMaintenanceStats(): stats=" + stats));

        // Passing null clears the maintenance stats, but the compact stats stored earlier stay in
        // place.
        getStats().setArchiveMaintenanceStats(stats);

        if (stats != null) {
            CompactStats compactStats = stats.getCompactStats();
            if (compactStats != null) {
                getStats().setCompactStats(compactStats);
                // Also persist the size to the properties and write to disk.
                // Note that the sizes could and are probably stale, but good enough (unless we keep a cache)
                try {
                    // An IOException while loading or storing the properties is logged, and the
                    // event below is still sent.
                    BackupArchiveProperties props = getManifestMgr().getProperties();
                    props.setReportCompactStats(compactStats).store();
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Problem setting compact stats! " + e), e);
                    log.warn(d.getMessage(), d);
                }
            }
        }

        try {
            // The event carries the result of Serializer.copy rather than the live stats object.
            // Any exception from copying or sending is logged, not thrown.
            ArchiveMaintenanceStats copy = (stats != null ? (ArchiveMaintenanceStats) Serializer.copy(stats) : null);
            sendEvent(new ArchiveMaintenanceEvent(this, copy));
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Problem sending maint stats event! " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    public final byte getKeepBlockState() {
        return keepBlockState;
    }

    public final void setKeepBlockState(byte keepBlockState, String msg) {
        log.info(msg("Setting " + "keepBlockState=" + keepBlockState + " during " + msg));
        this.keepBlockState = keepBlockState;
    }

    @Override
    public synchronized boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        BackupStats stats = getStats();
        OutOfSpaceStats current = stats.getOutOfSpace();

        boolean changed = ((current != null && outOfSpaceStats == null) || (current == null && outOfSpaceStats != null));
        if (changed) {
            log.info(msg(outOfSpaceStats != null ? "Out of space - " + outOfSpaceStats : "Not out of space"));

            // Entering or leaving the out-of-space state stops validation, updates the stats,
            // sends the event and zeroes the maintenance timestamp, in that order.
            setValidating(false);
            stats.setOutOfSpace(outOfSpaceStats);

            // notify others out of space status changed!
            sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));

            // should verify something that is out of space now
            setLastShouldRunMaintenanceTimestamp(0);
        }

        return changed;
    }

    @Override
    public void setBackupSystemStarted(boolean backupSystemStarted) {
        getStats().setBackupSystemStarted(backupSystemStarted);
    }

    @Override
    public boolean isRemoteRestoring() {
        RestoreStats remoteRestoreStats = getRemoteRestoreStats();
        // No remote restore stats means no remote restore.
        return (remoteRestoreStats != null) ? remoteRestoreStats.isRestoring() : false;
    }

    public void restoreStarted(RestoreJob job) {
        // job is null if the restore was already cancelled
        if (job != null) {
            gatherRate();
        } else {
            log.info("Remote Restore started but already cancelled, instructions are null! " + this);
        }
    }

    public void restoreStopped(RestoreJob job) {
        // Unlike restoreStarted, this method does not accept a null job. It records the stop time
        // before sampling the rate and closing idle files.
        job.getInstrumentationStats().setStopTime();
        gatherRate();
        getManifestMgr().closeFilesIfUnused();
    }

    public void fileRestoreStarted(SecureFileVersion fileVersion) {
        // This and the hooks below only refresh the rate sample; RateChecker decides whether
        // enough time has passed.
        gatherRate();
    }

    public void restoreBackupData(BackupData backupData) {
        gatherRate();
    }

    public void fileRestoreDone(SecureFileVersion secureFileVersion) {
        gatherRate();
    }

    public void fileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) {
        log.warn("File restore failed! - fileVersion=" + fileVersion + ", result=" + result);
        gatherRate();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Prefix BC for the client side and BS for the server side, followed by the backup id
        // pair.
        sb.append((isBackupClient ? "BC[" : "BS[")).append(getIdPair());
        // The LOCAL/SAME/CHILD tags appear only for same-identity or child pairings.
        if (this.sameIdentity || this.child) {
            sb.append(",");
            if (isLocalBackup()) sb.append(" LOCAL BACKUP");
            if (this.sameIdentity) sb.append(" SAME");
            if (this.child) sb.append(" CHILD");
        }

        sb.append(", sameOwner=").append(Bool.toChar(this.sameOwner));
        sb.append(", backupConnected=").append(Bool.toChar(isConnected()));
        sb.append(", authorized=").append(Bool.toChar(this.authorized));
        sb.append(", usingForBackup=").append(Bool.toChar(this.usingForBackup.get()));
        sb.append(", backupNotReadyCode=").append(this.backupNotReadyCode);
        sb.append(", backingUp=").append(Bool.toChar(this.backingUp));
        sb.append(", validating=").append(Bool.toChar(this.validating));
        sb.append(", closing=").append(Bool.toChar(this.closing));
        sb.append(", keepBlockState=").append(this.keepBlockState);
        sb.append(", con=").append(Time.getTimeString(this.connectTime));
        sb.append(", val=").append(Time.getTimeString(this.validateTime));
        sb.append(", readyCheckTime=").append(Time.getTimeString(this.readyCheckTime));

        sb.append(", ").append(getManifestMgr());

        // At debug level the full session and sync handler are printed; otherwise only the session
        // id is printed, or null.
        if (log.isDebugEnabled()) {
            sb.append(", session=").append(session);
            sb.append(", syncHandler=").append(getSyncHandler());
        } else {
            if (session != null) {
                sb.append(", session=").append(session.getSessionId());
            } else {
                sb.append(", session=null");
            }
        }

        return sb.toString();
    }

    /**
     * Samples the session's network rates at most once every RATE_INTERVAL (10,000 ms). nextCheck
     * starts at construction time, so the first call made while a session exists samples at once.
     * Only the average rates go into the stats; the current rates appear only in the trace log.
     */
    private class RateChecker {
        private static final long RATE_INTERVAL = 10000L;
        private long nextCheck;

        // how many times have we been checked. We only output after every 6 times because it creates too much spam
        private int checkCount;

        public RateChecker() {
            this.nextCheck = Time.getNowInMillis();
        }

        public final void gatherRate() {
            // Reads the outer entity's session. With no session nothing is sampled and the
            // schedule does not move.
            ISession mySession = session;
            if (mySession != null) {
                long now = Time.getNowInMillis();
                if (now >= nextCheck) {
                    // The next check is scheduled from now, not from the previous deadline, so a
                    // long gap does not cause a burst of samples. Example: nextCheck was 10,000
                    // and the call comes at 25,000; it samples and the next check is 35,000.
                    this.nextCheck = now + RATE_INTERVAL;

                    double send = 0.0;
                    double rcv = 0.0;
                    double avgSend = 0.0;
                    double avgRcv = 0.0;
                    INetworkChannel networkChannel = mySession.getNetworkChannel();

                    // With no network channel all four rates stay 0.0, and those zeros are written
                    // to the stats.
                    if (networkChannel != null) {
                        // cur rate
                        send = networkChannel.getWriteRateInBytesPerSec();
                        rcv = networkChannel.getReadRateInBytesPerSec();

                        // avg rate
                        avgSend = networkChannel.getAverageWriteRateInBytesPerSec();
                        avgRcv = networkChannel.getAverageReadRateInBytesPerSec();
                    }

                    BackupStats stats = getStats();
                    stats.setSendRateInBytesPerSec(avgSend);
                    stats.setReceiveRateInBytesPerSec(avgRcv);

                    // only output every 6th time (one minute)
                    checkCount++;
                    // The counter advances on every sample and wraps at 6 whether or not tracing
                    // is on. At one sample per 10 s that gives a trace line about once a minute.
                    if (checkCount >= 6) {
                        if (log.isTraceEnabled()) {
                            log.trace("RATE:: " + getIdPair() + " send(cur:avg)=" + send + ":" + avgSend
                                + ", rcv(c:a)=" + rcv + ":" + avgRcv);
                        }
                        // reset
                        checkCount = 0;
                    }
                }
            }

        }
    }

    /**
     * Appends the full toString, which queries the manifest manager and session. msgShort gives
     * only the prefixed text.
     */
    protected final String msg(String msg) {
        return msgShort(msg + "; " + this);
    }

    protected final String msgShort(String msg) {
        return (isBackupClient ? "BC[" : "BS[") + getIdPair() + ":: " + msg + "; ";
    }

    private String getLogName() {
        return getClass().getSimpleName() + "->BE";
    }

    public IThrottlerInstance getThrottlerInstance() {
        // The throttler instance comes from the manager's supplier on every call.
        return backupManager.getThrottlerInstanceSupplier().get();
    }

    /**
     * A non-static inner class, so the work acts on its enclosing entity's manifest manager.
     * dumpManifest passes that same entity as the work's owner.
     */
    public class DumpManifestWork extends ABackupWork {
        private final long dumpTimestamp;
        private final boolean includeDetails;
        private final boolean decryptFiles;

        public DumpManifestWork(final BackupEntityV1 backupEntity, final long dumpTimestamp, boolean includeDetails,
                                boolean decryptFiles) {
            super(backupEntity);
            this.dumpTimestamp = dumpTimestamp;
            this.includeDetails = includeDetails;
            this.decryptFiles = decryptFiles;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // as low as it gets
        }

        @Override
        public void performWork() {
            // If the manifest cannot be opened, the dump is skipped with a log line. An opened
            // manifest is closed in the finally block.
            AgentManifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    log.info(msg("Dumping manfest - dumpTimestamp=" + dumpTimestamp + ", includeDetails="
                        + includeDetails));

                    BackupCiphers ciphers = null;
                    // Cipher material is fetched only on the client side and only when decryption
                    // is requested. Otherwise the dump receives null ciphers.
                    if (decryptFiles && isBackupClient()) {
                        BackupManager bm = getBackupManager();
                        ciphers = bm.getBackupCiphers();
                    }

                    manifest.dump(dumpTimestamp, includeDetails, ciphers);
                } catch (IOException e) {
                    log.warn(msg("Problem dumping manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during dump...skipping");
            }
        }
    }

    public class VerifyBlockManifestWork extends ABackupWork {
        private final boolean deep;

        public VerifyBlockManifestWork(final BackupEntityV1 backupEntity, final boolean deep) {
            super(backupEntity);
            this.deep = deep;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // as low as it gets
        }

        @Override
        public void performWork() {
            AgentManifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    final IThrottlerInstance ti = getThrottlerInstance();
                    // check delegates to the throttler, so the throttler governs the pace of the
                    // verify and may stop it through ControlException. Progress increments are
                    // ignored.
                    ProgressControl c = new ProgressControl() {
                        @Override
                        public void check() throws ControlException {
                            ti.check();
                        }

                        @Override
                        public void increment() {
                            // don't care
                        }
                    };

                    // Returns how many block records the verify removed.
                    long numBlocksRemoved = manifest.getBlockManifest().verify(deep, c);

                    if (numBlocksRemoved > 0 && isBackupClient) {
                        // if we removed block records during a full verify, we must clear the BMF cache on the client
                        // and setup
                        // a full walk to insure that all of the blocks are reinserted into the BMF
                        log.warn(msg("Clearing BMF cache becauses blocks were removed during repair! numBlocksRemoved="
                            + numBlocksRemoved));
                        // The cast relies on client-side properties being SourceArchiveProperties.
                        // This branch runs only when isBackupClient is true.
                        manifest.getBlockManifest().clear();
                        ((SourceArchiveProperties) getManifestMgr().getProperties()).setBmfRecordNumber(0)
                            .store();
                    }
                } catch (IOException e) {
                    log.warn(msg("Problem repairing block manifest " + e), e);
                } finally {
                    // Closes the manifest and then any files left unused, whether the verify
                    // succeeded or threw.
                    getManifestMgr().closeManifest(manifest);
                    getManifestMgr().closeFilesIfUnused();
                }
            } else {
                log.info("Failed to open Manifest during BMF repair...skipping");
            }
        }
    }

    public class DiagnoseBlockManifestWork extends ABackupWork {
        private final boolean verifyChecksums;
        private final boolean dumpToCSV;

        public DiagnoseBlockManifestWork(BackupEntityV1 backupEntity, boolean verifyChecksums, boolean dumpToCSV) {
            super(backupEntity);
            this.verifyChecksums = verifyChecksums;
            this.dumpToCSV = dumpToCSV;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // as low as it gets
        }

        @Override
        public void performWork() {
            AgentManifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    // There is no catch here, so any exception from diagnosis reaches the work
                    // queue after the finally block closes the manifest.
                    manifest.diagnoseBlockManifest(this.verifyChecksums, this.dumpToCSV, getThrottlerInstance());
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during BMF diagnose...skipping");
            }
        }

    }

    public class RepairFileManifestWork extends ABackupWork {
        public RepairFileManifestWork(BackupEntityV1 backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // as low as it gets
        }

        @Override
        public void performWork() {
            AgentManifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    // If repair throws IOException, the line below is skipped and the
                    // repair-needed flag stays set.
                    manifest.getFileManifest().repair(getThrottlerInstance());

                    // now that we have repaired the file manifest
                    getManifestMgr().getProperties().setFmfRepairNeeded(false).store();
                } catch (IOException e) {
                    log.warn(msg("Problem repairing file manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during FMF repair...skipping");
            }
        }
    }

    @Override
    public void manifestDirCreated(ManifestManager mgr) {
        // fire event
        sendEvent(new ManifestCreatedEvent(this, mgr.getManifestPath()));
    }

    @Override
    public abstract boolean initializeArchive();

    @Override
    public void closeArchiveFiles() {
        getManifestMgr().closeFiles();
    }

    @Override
    public void clearArchiveFileCache() {
        // Opens the manifest only for this clear, and logs and skips when it cannot be opened.
        AgentManifest manifest = getManifestMgr().openManifest();
        if (manifest != null) {
            try {
                manifest.getFileManifest().clear();
            } catch (IOException e) {
                log.warn("Problem clearing file manifest " + e + ", " + this, e);
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            log.info("Failed to open Manifest during FMF clear...skipping");
        }
    }

    @Override
    public void resetArchiveProperties() {
        try {
            BackupArchiveProperties props = getManifestMgr().getProperties();

            // Cache the last backup timestamps so that they are maintained after the reset.
            long lastBackupTimestamp = props.getLastBackupTimestamp();
            long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();

            props.reset();
            props.setLastBackupTimestamp(lastBackupTimestamp);
            props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
            props.store();

            // Recreate the stats since the properties were reset.
            getManifestMgr().createBackupStats();
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers get a RuntimeException wrapping it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getArchiveFolderPath() {
        return getManifestMgr().getManifestPath();
    }

    @Override
    public abstract BackupStats initArchiveStats();

    @Override
    public long getLastBackupTimestamp() throws IOException {
        return getManifestMgr().getProperties().getLastBackupTimestamp();
    }

    @Override
    public void logArchiveInfo() {
        getManifestMgr().log();
    }

    @Override
    public void deleteArchiveFiles() {
        // Deletes the archive files without changing the usingForBackup flag.
        getManifestMgr().delete();
    }
}
