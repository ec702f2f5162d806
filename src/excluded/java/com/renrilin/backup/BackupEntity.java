/*
 * Holds the connection and progress state for one side of a backup pairing, a source or a target
 * depending on the concrete subclass, and binds it to the manifest manager that owns that pair's
 * archive and statistics. A session is attached with connect, messages leave through sendMessage
 * only after authorize, and disconnect or logAndClose tear the state down through reset, which
 * also closes the sync handler and releases manifest resources. Backup, restore, validation,
 * out-of-space and maintenance changes are written into the BackupStats held by the manifest
 * manager and announced through the backup manager's event methods. Manifest dumps and block
 * manifest verification or diagnosis are not run inline; they are queued as lowest-priority work
 * items that open and close the manifest themselves. The getters for validation, readiness,
 * backup, restore and using-for-backup flags are synchronized on the entity.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.lang.Bool;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;
import com.renrilin.utils.Time;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BackupEntity {

    private static final Logger log = Logger.getLogger(BackupEntity.class.getName());
    /**
     * One hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
     */
    protected static final long READY_CHECK_CLIENT_DEFAULT_SND_DELAY = 1 * 60 * 60 * 1000;
    /**
     * Derived from the client delay so the two stay in step: 2 * 3,600,000 + 10 * 60 * 1000 =
     * 7,800,000 ms, two hours and ten minutes.
     */
    protected static final long READY_CHECK_SERVER_RCV_DELAY = 2 * READY_CHECK_CLIENT_DEFAULT_SND_DELAY + 10 * 60 * 1000;

    /**
     * Both flags are fixed at construction from the context's source and target; sameIdentity is
     * what toString reports as DIRECT.
     */
    private final boolean sameOwner;
    private final boolean sameIdentity;

    // contains config info as well as helper methods like sendEvent()
    private final TargetBackupManager backupManager;

    /**
     * Null while not connected; set by connect and cleared by disconnect. isConnected also
     * requires the session to be open.
     */
    private Session session;
    private final ManifestManager manifestMgr;
    private final SyncHandler syncHandler;

    /**
     * Set by authorize and cleared by reset; sendMessage refuses to send while it is false.
     */
    private boolean authorized;
    private boolean usingForBackup; // should this entity be used for ongoing (incremental) backups ?

    /**
     * True exactly when the last readiness code stored was null; the code itself is kept in the
     * stats.
     */
    private boolean backupReady;
    private boolean backingUp;
    /**
     * Assigned only by resetRestoreStats, at construction and on each restoreStarted, so it is not
     * null once the constructor has run.
     */
    private RestoreStats remoteRestoreStats;
    private final RateChecker rateChecker;
    /**
     * Set by closeSession before it closes the session, cleared again by connect and by reset.
     */
    private boolean closing;

    /**
     * Epoch milliseconds of the last accepted connect; 0 after reset.
     */
    private long connectTime;
    private boolean validating;
    private long validateTime;
    /**
     * Decided by the runtime class, so it already holds the right value inside this constructor,
     * before any subclass constructor runs.
     */
    final boolean isBackupTarget;

    /**
     * Null until maintenance stats are supplied; isArchiveBeingMaintained treats null as not
     * running.
     */
    private ArchiveMaintenanceStats archiveMaintenanceStats;

    /**
     * Returned to 0 by every reset, and each change is logged with the caller's context.
     */
    private byte keepBlockState = 0;

    /**
     * Zeroed whenever the out-of-space state flips between set and cleared.
     */
    private long lastShouldRunMaintenanceTimestamp;

    /**
     * Stamped on connect and zeroed by reset.
     */
    private long readyCheckTime;

    protected BackupEntity(BackupEntityContext context, boolean isUsingForBackup) {

        sameIdentity = context.getSource().getGuid() == context.getTarget().getGuid();
        sameOwner = context.getSource().getUserId() == context.getTarget().getUserId();
        
        backupManager = context.getBackupManager();
        isBackupTarget = this instanceof BackupTarget;

        // Soft delete stays off for targets; only a source reads the config flag, while the path
        // is looked up either way and passed to the manifest configuration.
        boolean softDeleteOfFiles = false;
        String softDeletePath = backupManager.getSoftDeletePath(context.getSource());
        if (!isBackupTarget) {
            // only if it's a backup source
            softDeleteOfFiles = (Boolean) backupManager.getConfig().softDeleteOfFiles.getValue();
            if (softDeleteOfFiles) {
                log.info("Soft delete of files ENABLED - softDeletePath=" + softDeletePath);
            }
        }

        // The config value is unboxed from Long, so it must be set and hold a Long.
        final long blockArchiveDataFileSize = (Long) backupManager.getConfig().blockArchiveDataFileSize.getValue();
        ManifestConfiguration config =
            new ManifestConfiguration(backupManager.getManifestManagerClass(), context.getManifestPath(), context
                .getSource().getGuid(), context.getTarget().getGuid(), isBackupTarget, softDeleteOfFiles,
                softDeletePath, blockArchiveDataFileSize);

        // The flag is put on the configuration before it is handed to getInstance, so the manager
        // obtained is given the same value as the entity field below.
        config.setUsingForBackup(isUsingForBackup);
        manifestMgr = ManifestManager.getInstance(config);
        usingForBackup = isUsingForBackup;
        // Must follow the manifestMgr assignment: the new RestoreStats is built from getSourceId
        // and getTargetId, which read from manifestMgr.
        resetRestoreStats();
        rateChecker = new RateChecker();
        syncHandler = new SyncHandler(this);

        // getStats also reads through manifestMgr, so this line can only run after it is assigned.
        getStats().setResumeTime(context.getTarget().getResumeTime());
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public boolean isSameOwner() {
        return sameOwner;
    }

    public boolean isSameIdentity() {
        return sameIdentity;
    }

    private void resetRestoreStats() {
        remoteRestoreStats = new RestoreStats(getSourceId(), getTargetId(), isBackupTarget());
    }

    public byte[] getPrivateKey() {
        return backupManager.getPrivateKey();
    }

    // ------------------------------------------------------------------------
    // ------------------------- Connection to client -------------------------
    // ------------------------------------------------------------------------

    protected void reset() {
        // Returns the entity to its unconnected state: not authorized, not ready with
        // NOT_AVAILABLE, keep-block state 0, not validating, all timestamps zero. The session
        // field is left alone; callers clear or close it themselves.
        authorized = false;
        setBackupReady(BackupNotReadyCode.NOT_AVAILABLE);
        setKeepBlockState((byte) 0, "reset()");
        closing = false;
        connectTime = 0;
        readyCheckTime = 0;
        setValidating(false);
        validateTime = 0;

        // Manifest resources are released here without closing files; closeEntity and logAndClose
        // close files as a separate step.
        syncHandler.close();

        // release all resources not managed by a session
        getManifestMgr().release();
    }

    /**
     * A session that is already closed is ignored, leaving any previous session and timestamps as
     * they were. Otherwise the closing flag is cleared and connectTime and readyCheckTime are both
     * stamped with the current time.
     */
    void connect(Session session) {
        if (finer())
            logEnter("connect", "session=" + session);

        if (session.isClosed()) {
            log.warning(msg("connect() called but session is CLOSED " + session));
            return;
        }

        this.session = session;
        closing = false;
        connectTime = System.currentTimeMillis();
        setReadyCheckTime();
    }

    /**
     * Disconnects the current session and resets the state variables.
     */
    final boolean disconnect(Session session) {
        // A null argument skips the id check and always disconnects, which closeEntity relies on.
        // A non-null session whose id differs from the current one returns false untouched, so a
        // stale session's disconnect cannot tear down a newer connection.
        if (session != null && this.session != null && session.getSessionId() != this.session.getSessionId()) {
            log
                .warning(msg("Session doesn't match during disconnect. disconnected session=" + session));
            return false;
        }

        this.session = null;
        reset();

        // Listeners get the stats-changed event after reset has already cleared readiness and
        // validation in the stats.
        sendStatsChangedEvent();
        log.info(msg("DISCONNECTED. " + session));

        return true;
    }

    /**
     * Both this and isDirect report false when no session is attached.
     */
    public boolean isSiteLocal() {
        Session session = getSession();
        if (session != null) {
            return session.isSiteLocal();
        }
        return false;
    }

    public boolean isDirect() {
        Session session = getSession();
        if (session != null) {
            return session.isDirect();
        }
        return false;
    }
    
    public boolean isNear() {
        return isSiteLocal() || isDirect();
    }

    public long getConnectTime() {
        return connectTime;
    }

    protected long getReadyCheckTime() {
        return readyCheckTime;
    }

    protected void setReadyCheckTime() {
        this.readyCheckTime = System.currentTimeMillis();
    }

    public synchronized boolean isValidating() {
        return validating;
    }

    /**
     * Keeps the entity flag and the stats flag in step under the entity's monitor.
     */
    public synchronized void setValidating(boolean validating) {
        this.validating = validating;
        getStats().setValidating(validating);
    }

    public long getValidateTime() {
        return validateTime;
    }

    public void setValidateTime() {
        validateTime = System.currentTimeMillis();
    }

    public synchronized long getLastShouldRunMaintenanceTimestamp() {
        return lastShouldRunMaintenanceTimestamp;
    }

    public synchronized void setLastShouldRunMaintenanceTimestamp(long lastShouldVerifyTimestamp) {
        this.lastShouldRunMaintenanceTimestamp = lastShouldVerifyTimestamp;
    }

    /**
     * Same mirroring into the stats as setValidating; its callers, backupStarted and
     * backupStopped, are synchronized.
     */
    private void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
        getStats().setBackingUp(backingUp);
    }

    // ------------------------------------------------------------------------
    // -------------------------- Manifest Tasks ------------------------------
    // ------------------------------------------------------------------------

    public void closeEntity() {
        // Passing null to disconnect bypasses the session-id match, so connection state is cleared
        // before manifest files are closed and released.
        if (finer())
            logEnter("closeEntity");

        // if for some reason someone is still holding the session, close it
        disconnect(null);

        manifestMgr.closeFiles();
        manifestMgr.release();

        if (fine())
            log.fine(msg("closeEntity."));
    }

    /**
     * Only queues the dump; the return value is the argument echoed back, not a sign that the dump
     * has run.
     */
    public long dumpManifest(long dumpTimestamp, boolean includeDetails) {
        getBackupManager().enqueueBackupWork(new DumpManifestWork(this, dumpTimestamp, includeDetails));
        return dumpTimestamp;
    }

    /**
     * Queued work that opens the manifest, writes the detailed or the plain dump for the given
     * timestamp, and closes the manifest in finally so an IOException still releases it. Only
     * IOException is caught; a null manifest is logged and skipped.
     */
    public class DumpManifestWork extends ABackupWork {

        private final long dumpTimestamp;
        private boolean includeDetails;

        public DumpManifestWork(BackupEntity backupEntity, long dumpTimestamp, boolean includeDetails) {
            super(backupEntity);
            this.dumpTimestamp = dumpTimestamp;
            this.includeDetails = includeDetails;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // low
        }

        @Override
        public void performWork() {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    log.info(msg("Dumping manfest - dumpTimestamp=" + dumpTimestamp + ", includeDetails="
                                 + includeDetails));
                    if (includeDetails) {
                        manifest.dumpDetails(dumpTimestamp);
                    } else {
                        manifest.dump(dumpTimestamp);
                    }
                } catch (IOException e) {
                    log.log(Level.WARNING, msg("Exception dumping manifest "+e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            }
            else {
                log.info("Failed to open Manifest during dump...skipping");
            }
        }
    }

    public void verifyBlockManifest() {
        getBackupManager().enqueueBackupWork(new VerifyBlockManifestWork(this));
    }

    /**
     * Runs block manifest verification under a progress control whose check defers to the
     * throttler and whose increment does nothing, so the pass is paced but not counted.
     */
    public class VerifyBlockManifestWork extends ABackupWork {

        public VerifyBlockManifestWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // low
        }

        @Override
        public void performWork() {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    // Final so the anonymous ProgressControl below can call it.
                    final Throttler.ThrottlerInstance ti = getThrottlerInstance();
                    ProgressControl c = new ProgressControl() {
                        public void increment() throws ControlException {
                        }

                        public void check() throws ControlException {
                            ti.check();
                        }
                    };
                    // verify returns the number of blocks it removed; a source keeps its block
                    // manifest cache even when the count is positive.
                    long numBlocksRemoved = manifest.getBlockManifest().verify(c);
                    if (numBlocksRemoved > 0 && isBackupTarget) {
                        // blocks were removed; a backup target clears its block manifest cache
                        log
                            .warning(msg("Clearing BMF cache becauses blocks were removed during repair! numBlocksRemoved="
                                         + numBlocksRemoved));
                        manifest.getBlockManifest().clear();
                    }
                } catch (IOException e) {
                    log.log(Level.WARNING, msg("Exception repairing block manifest "+e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                    // Besides closing the manifest, files are closed when nothing else uses them,
                    // which the dump and diagnose work do not do.
                    getManifestMgr().closeFilesIfUnused();
                }
            }
            else {
                log.info("Failed to open Manifest during BMF repair...skipping");
            }
        }
    }

    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV) {
        getBackupManager().enqueueBackupWork(new DiagnoseBlockManifestWork(this, verifyChecksums, dumpToCSV));
    }

    /**
     * Same open and close-in-finally pattern as the dump work; the throttler instance is passed
     * through so the diagnosis is paced.
     */
    public class DiagnoseBlockManifestWork extends ABackupWork {

        private final boolean verifyChecksums;
        private final boolean dumpToCSV;

        public DiagnoseBlockManifestWork(BackupEntity backupEntity, boolean verifyChecksums, boolean dumpToCSV) {
            super(backupEntity);
            this.verifyChecksums = verifyChecksums;
            this.dumpToCSV = dumpToCSV;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // low
        }

        @Override
        public void performWork() {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    manifest.diagnoseBlockManifest(verifyChecksums, dumpToCSV, getThrottlerInstance());
                } catch (IOException e) {
                    log.log(Level.WARNING, msg("Exception diagnosing block manifest "+e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            }
            else {
                log.info("Failed to open Manifest during BMF diagnose...skipping");
            }
        }
    }

    // ------------------------------------------------------------------------
    // ---------------------------- Backup State ------------------------------
    // ------------------------------------------------------------------------

    public boolean isConnected() {
        return session != null && !session.isClosed();
    }

    public boolean isClosing() {
        return closing;
    }

    /**
     * The argument is only the reason readiness was missing before, used for the log; readiness
     * itself is stored as a null code.
     */
    public synchronized void backupReady( BackupNotReadyCode notReadyCode ) {
        setBackupReady(null);
        log.info(msg("= Backup ready! (Previously not ready: "+notReadyCode+") " + getStats()));
    }

    /**
     * Losing readiness also ends any validation in progress.
     */
    public synchronized void backupNotReady( BackupNotReadyCode notReadyCode ) {
        setBackupReady(notReadyCode);
        setValidating(false);
        log.info(msg("= Backup NOT ready! " + getStats()));
    }

    /**
     * A null code means ready; any non-null code means not ready and stays in the stats as the
     * reason.
     */
    private void setBackupReady( BackupNotReadyCode notReadyCode ) {
        this.backupReady = notReadyCode == null;
        getStats().setBackupNotReadyCode(notReadyCode);
    }

    public synchronized boolean isBackupReady() {
        return backupReady;
    }

    // ------------------------------------------------------------------------

    public boolean isAuthorized() {
        return authorized;
    }

    void authorize() {
        if (finer())
            logEnter("authorize");
        authorized = true;
    }

    // ------------------------------------------------------------------------

    public synchronized boolean isUsingForBackup() {
        return usingForBackup;
    }

    /**
     * Returns false and does nothing when the flag already has the requested value. On enabling,
     * the manifest is initialized before listeners hear of it. The event is delivered
     * synchronously and before any deletion, and the manifest is deleted only when disabling with
     * okToDeleteManifest set; for example setUsingForBackup(false, false) flips the flag and sends
     * the event but keeps the manifest.
     */
    public synchronized boolean setUsingForBackup( boolean usingForBackup, boolean okToDeleteManifest ) {
        boolean changed = this.usingForBackup != usingForBackup;
        if (changed) {
            this.usingForBackup = usingForBackup;
            if (usingForBackup) {
                log.info("Using for backup - " + getIdPair() + ", initializing manifest.");
                checkManifestInitialization();
            }
            sendEventSynchronously(new UsingForBackupEvent(this, usingForBackup));
            if (!this.usingForBackup && okToDeleteManifest) {
                log.info("Not using for backup - " + getIdPair() + ", deleting manifest.");
                manifestMgr.delete();
                // clear out of space when no longer used for backup
                if (getStats().isOutOfSpace()) {
                    setOutOfSpace(null);
                }
            }
        }
        return changed;
    }

    /**
     * Returns whatever initialize reports; callers may ignore it, as setUsingForBackup does.
     */
    public boolean checkManifestInitialization() {
        // check to make sure the manifest is initialized
        return manifestMgr.initialize();
    }

    // ------------------------------------------------------------------------

    public void performPeriodicCheck() {
        getManifestMgr().closeFilesIfUnused();
    }

    /**
     * Samples the session's transfer rates at most once per RATE_INTERVAL and copies the averages
     * into both the backup stats and the remote restore stats.
     */
    private class RateChecker {

        private static final long RATE_INTERVAL = 10 * 1000; // ms
        private final BackupEntity entity;
        private long nextCheck;
        private int checkCount;

        public RateChecker() {
            this.entity = BackupEntity.this;
            // Starts already due, so the first gatherRate with a session samples at once.
            this.nextCheck = System.currentTimeMillis();
        }

        public final void gatherRate() {
            // Without a session nothing is sampled and nextCheck is left unchanged, so the first
            // call after connecting samples if the interval has passed.
            if (entity.session == null) {
                return;
            }
            final long now = System.currentTimeMillis();
            if (now >= nextCheck) {
                // The next window is measured from now rather than from the old nextCheck, so a
                // long gap between calls yields one sample, not a burst of catch-up samples.
                nextCheck = now + RATE_INTERVAL;

                // All four rates stay 0.0 when the session has no message sender, and those zeros
                // are written to the stats.
                double send = 0.0;
                double rcv = 0.0;
                double avgSend = 0.0;
                double avgRcv = 0.0;

                IMessageSender sender = entity.session.getMessageSender();
                if (sender != null) {
                    send = sender.getWriteRateInBytesPerSec();
                    rcv = sender.getReadRateInBytesPerSec();
                    avgSend = sender.getAverageWriteRateInBytesPerSec();
                    avgRcv = sender.getAverageReadRateInBytesPerSec();
                }

                BackupStats stats = entity.getStats();
                // Only the averages are stored; the current rates appear only in the log line.
                stats.setSendRateInBytesPerSec(avgSend);
                stats.setReceiveRateInBytesPerSec(avgRcv);

                entity.remoteRestoreStats.setSendRateInBytesPerSec(avgSend);
                entity.remoteRestoreStats.setReceiveRateInBytesPerSec(avgRcv);

                // only output logging once per min.
                if (++checkCount >= 6) {
                    if (log.isLoggable(Level.FINER))
                        log.finer("RATE:: " + entity.getIdPair() + " send(cur:avg)=" + send + ':' + avgSend
                                  + ", rcv(c:a)=" + rcv + ':' + avgRcv);
                    checkCount = 0;
                }
            }
        }
    }

    public void gatherRate() {
        rateChecker.gatherRate();
    }

    // ------------------------------------------------------------------------

    public BackupStats getStats() {
        // Stats belong to the manifest manager, so every stats update in this class writes to the
        // object it returns.
        return getManifestMgr().getStats();
    }

    protected void sendStatsChangedEvent() {
        sendEvent(new BackupStatsChangedEvent(this));
    }

    public RestoreStats getRemoteRestoreStats() {
        return remoteRestoreStats;
    }

    // ------------------------------------------------------------------------
    // -------------------------- Other/ Helper Tasks -------------------------
    // ------------------------------------------------------------------------

    public void sendEvent( IBackupEvent event ) {
        backupManager.sendEvent(event);
    }

    public void sendEventSynchronously(IBackupEvent event) {
        backupManager.sendEventSynchronously(event);
    }

    public Session getSession() {
        return session;
    }

    /**
     * 0 stands for no session attached.
     */
    public long getSessionId() {
        return (session != null) ? session.getSessionId() : 0;
    }

    /**
     * Marks closing before asking the session to close; the other flags are cleared only when
     * reset runs, from logAndClose or disconnect.
     */
    public void closeSession() {
        if (finer())
            logEnter("closeSession");
        if (session != null) {
            closing = true;
            session.close();
        }
    }

    public final void logAndClose( String msg, Throwable e ) {
        logAndClose(msg, e, false);
    }

    public final void logAndCloseWithManifestCheck( String msg, Throwable e ) {
        logAndClose(msg, e, true);
    }

    /**
     * With checkManifest it waits 100 ms and then reads whether the manifest is initialized; if
     * not, only a short warning is logged. A MessageException also gets a short warning; any other
     * throwable is wrapped in a DebugException so the log carries a stack trace.
     */
    private void logAndClose( String msg, Throwable e, boolean checkManifest ) {
        boolean initialized = false;
        if (checkManifest) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
                // ignore
            }
            initialized = getManifestMgr().isInitialized();
        }
        if (checkManifest && !initialized) {
            log.warning(msg(msg + " ...closing, e=" + e));
        } else if (e instanceof MessageException) {
            log.warning(msg("MessageException: " + msg + ", e=" + e)); 
        } else {
            DebugException d = new DebugException(msg(msg + " ...closing, e=" + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        // closeSession sets closing and closes the session, reset then clears closing with the
        // other flags, and manifest files are closed last.
        closeSession();
        reset();
        manifestMgr.closeFiles();
    }

    /**
     * Needs both a session and a prior authorize; otherwise it throws a MessageException
     * describing the current state instead of dropping the message.
     */
    public void sendMessage(IMessage message) throws MessageException {
        if (session != null && authorized) {
            session.sendMessage(message);
        } else {
            String msg = msg("Attempting to send a message and BackupEntity is NOT connected or remote is NOT authorized! "
                             + "- message=" + message + ", authorized=" + authorized + ", session=" + session);
            throw new MessageException(msg);
        }
    }

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public long getSourceId() {
        return manifestMgr.getSourceId();
    }

    public long getTargetId() {
        return manifestMgr.getTargetId();
    }

    public String getIdPair() {
        return manifestMgr.getIdPair();
    }

    /**
     * A target entity reports the target id and a source entity the source id.
     */
    public long getRemoteId() {
        return this instanceof BackupTarget ? getTargetId() : getSourceId();
    }

    public ManifestManager getManifestMgr() {
        return manifestMgr;
    }

    protected final SyncHandler getSyncHandler() {
        return syncHandler;
    }

    // ------------------------------------------------------------------------

    public synchronized boolean isInUse() {
        // True while validating, backing up or serving a remote restore; each check re-enters the
        // monitor this method already holds.
        return isValidating() || isBackingUp() || isRemoteRestoring();
    }

    // ------------------------------------------------------------------------

    public synchronized boolean isBackingUp() {
        return backingUp;
    }

    /**
     * Marks backing up, samples rates so the start log and event see current figures, then sends
     * BackupStartedEvent.
     */
    public synchronized void backupStarted() {
        if (finer())
            logEnter("backupStarted", "backingUp=" + backingUp);
        setBackingUp(true);
        log.info(msg("== Backup STARTED! " + getStats().toProgressString()));
        gatherRate();
        sendEvent(new BackupStartedEvent(this));
    }

    /**
     * The stop code only reaches the log; stop and completion share the private backupStopped and
     * differ only in the completed flag.
     */
    public synchronized void backupStopped( BackupStopCode stopReasonCode ) {
        if (finer())
            logEnter("backupStopped", "backingUp=" + backingUp + ", isConnected=" + isConnected() + ", stopReasonCode=" + stopReasonCode);
        backupStopped(false);
    }

    public synchronized void backupCompleted() {
        if (finer())
            logEnter("backupCompleted", "backingUp=" + backingUp);
        backupStopped(true);
    }

    /**
     * initStats returns the stats object that receives the last-backup time. Archive properties
     * are updated only if they already exist, without initializing the manifest, and only a
     * completed run also stamps lastCompletedCheckTimestamp. Estimated free space is reset to -1
     * and files are closed if unused.
     */
    private void backupStopped(boolean completed) {
        setBackingUp(false);
        final BackupStats stats = getManifestMgr().initStats();
        final long now = System.currentTimeMillis();
        stats.setLastBackupTimestamp(now);

        // use the existing properties without initializing the manifest
        BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
        // Null when no properties exist yet; then nothing is stored.
        if (props != null) {
            props.setLastBackupTimestamp(now);
            if (completed) {
                props.setLastCompletedCheckTimestamp(now);
            }
            props.store();
        }
        gatherRate();
        log.info(msg("== Backup " + (completed ? "COMPLETED" : "STOPPED") + "! " + stats.toProgressString()));
        stats.setEstimatedFreeSpace(-1L);
        manifestMgr.closeFilesIfUnused();
    }

    // ------------------------------------------------------------------------

    public synchronized boolean isArchiveBeingMaintained() {
        return (archiveMaintenanceStats != null) ? archiveMaintenanceStats.isRunning() : false;
    }

    /**
     * Null clears the maintenance stats. When present, compact stats are also copied into the
     * backup stats and persisted through the archive properties; an IOException there is logged
     * and the rest still runs.
     */
    public synchronized void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        if (finer())
            log.finer(msg("setArchiveMaintenanceStats(): stats=" + stats));
        this.archiveMaintenanceStats = stats;
        getStats().setArchiveMaintenanceStats(stats);
        if (stats != null) {
            CompactStats compactStats = stats.getCompactStats();
            if (compactStats != null) {
                getStats().setCompactStats(compactStats);
                try {
                    BackupArchiveProperties props = getManifestMgr().getProperties();
                    props.setReportCompactStats(compactStats).store();
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception setting compact stats! "+e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
        }
        try {
            // The event carries what Serializer.copy returns rather than the live stats object;
            // any failure building or sending it is logged, and the stats-changed event is sent
            // regardless.
            ArchiveMaintenanceStats copy = (stats != null) ?
                (ArchiveMaintenanceStats) Serializer.copy(stats) : null;
            sendEvent(new ArchiveMaintenanceEvent(this, copy));
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Exception sending maint stats event! "+e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        sendStatsChangedEvent();
    }

    public synchronized ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return archiveMaintenanceStats;
    }

    public final byte getKeepBlockState() {
        return keepBlockState;
    }

    /**
     * The second argument only labels the log line with where the change came from; reset passes
     * "reset()".
     */
    public final void setKeepBlockState(byte keepBlockState, String msg) {
        log.info(msg("Setting keepBlockState="+keepBlockState+" during " + msg));
        this.keepBlockState = keepBlockState;
    }

    /**
     * Only a transition between null and non-null counts. With current null and new stats S,
     * changed is true and S is stored; with current S1 and new S2 both non-null, changed is false
     * and S2 is neither stored nor announced. On a change, validation stops, an OutOfSpaceEvent is
     * sent and the maintenance timestamp is zeroed.
     */
    public synchronized boolean setOutOfSpace( OutOfSpaceStats outOfSpaceStats ) {
        BackupStats stats = getStats();
        OutOfSpaceStats current = stats.getOutOfSpace();
        boolean changed = (current != null && outOfSpaceStats == null) ||
                          (current == null && outOfSpaceStats != null);
        if (changed) {
            log.info(msg(outOfSpaceStats != null ? "Out of space - " + outOfSpaceStats : "Not out of space"));
            setValidating(false);
            stats.setOutOfSpace(outOfSpaceStats);
            sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));
            setLastShouldRunMaintenanceTimestamp(0);
        }
        return changed;
    }

    // ------------------------------------------------------------------------

    public synchronized boolean isRemoteRestoring() {
        RestoreStats remoteRestoreStats = getRemoteRestoreStats();
        return (remoteRestoreStats != null) ? remoteRestoreStats.isRestoring() : false;
    }

    /**
     * A null job counts as already cancelled and is only logged, leaving the stats untouched.
     * Otherwise the stats are replaced before init, so counters from a previous restore do not
     * carry over.
     */
    public synchronized void restoreStarted(RestoreJob job) {
        if (job != null) {
            resetRestoreStats();
            remoteRestoreStats.init(job);
            gatherRate();
            log.info(msg("-->> Remote Restore STARTED! " + remoteRestoreStats.toProgressString() + ", " + job));
            sendEvent(new RestoreStartedEvent(this, job));
        } else {
            log.info("Remote Restore started but already cancelled, instructions are null! " + this);
        }
    }

    /**
     * Expects a non-null job, since its completion flag picks COMPLETED or STOPPED for the log.
     * The same stats instance is kept and sent with the event.
     */
    public synchronized void restoreStopped( RestoreJob job ) {
        remoteRestoreStats.setRestoring(false);
        log.info(msg("-->> Remote Restore " + (job.isCompleted() ? "COMPLETED" : "STOPPED") + "! "
                     + remoteRestoreStats.toProgressString() + ", " + job));
        gatherRate();
        sendEvent(new RestoreStoppedEvent(this, remoteRestoreStats, job));
        manifestMgr.closeFilesIfUnused();
        
        // not done for hosted destinations
        if (!backupManager.isHostedDestination()) {
            SystemProperties.gc("BE.restoreStopped");
        }
    }

    /**
     * Of the per-file callbacks, only restoreBackupData and fileRestoreDone update restore stats;
     * all of them sample rates.
     */
    public void fileRestoreStarted(SecureFileVersion fileVersion) {
        gatherRate();
    }

    public void restoreBackupData(BackupData backupData) {
        remoteRestoreStats.restoreBackupData(backupData);
        gatherRate();
    }

    public void fileRestoreDone( SecureFileVersion fileVersion ) {
        remoteRestoreStats.fileRestoreDone(fileVersion);
        gatherRate();
    }

    public void fileRestoreFailed( SecureFileVersion fileVersion, RestoreResult result ) {
        log.warning("File restore failed! - fileVersion=" + fileVersion + ", result=" + result);
        gatherRate();
    }

    // ------------------------------------------------------------------------

    @Override
    public String toString() {
        // The BS or BT prefix follows the runtime class, DIRECT marks sameIdentity rather than the
        // session's isDirect, and restore stats appear only while a restore runs.
        StringBuilder sb = new StringBuilder();
        sb.append((this instanceof BackupSource) ? "BS[" : "BT[").append(getIdPair());
        if (sameIdentity) {
            sb.append(", DIRECT");
        }
        
        sb.append(", sameOwner=").append(Bool.toChar(sameOwner));
        sb.append(", backupConnected=").append(Bool.toChar(isConnected()));
        sb.append(", authorized=").append(Bool.toChar(authorized));
        sb.append(", usingForBackup=").append(Bool.toChar(usingForBackup));
        sb.append(", backupReady=").append(Bool.toChar(backupReady));
        sb.append(", backingUp=").append(Bool.toChar(backingUp));
        sb.append(", validating=").append(Bool.toChar(validating));
        sb.append(", closing=").append(Bool.toChar(closing));
        sb.append(", archiveMaintenanceStats=").append(archiveMaintenanceStats);
        sb.append(", keepBlockState=").append(keepBlockState);
        sb.append(", con=").append(Time.getTimeString(connectTime));
        sb.append(", val=").append(Time.getTimeString(validateTime));
        sb.append(", readyCheckTime=").append(Time.getTimeString(readyCheckTime));
        if (remoteRestoreStats != null && remoteRestoreStats.isRestoring()) {
            sb.append(", remoteRestoreStats=").append(remoteRestoreStats);
        }
        sb.append(", ").append(manifestMgr);
        sb.append(", session=").append(session);
        sb.append(", ").append(syncHandler);
        return sb.toString();
    }

    /**
     * True only for a source whose backup manager is not a hosted destination.
     */
    public boolean shouldHidePrivateInfo() {
        return this instanceof BackupSource && !backupManager.isHostedDestination();
    }

    // ------------------------------------------------------------------------
    // ----------------------------- Log Helpers ------------------------------
    // ------------------------------------------------------------------------

    protected final boolean fine() {
        return log.isLoggable(Level.FINE);
    }

    protected final boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    /**
     * Appends the full toString, so each message logged through it carries the entity state;
     * toString never calls msg, so there is no recursion.
     */
    protected final String msg( String msg ) {
        return ((this instanceof BackupSource) ? "BS:: " : "BT:: ") + msg + "; " + this;
    }

    /**
     * Checks FINER itself, so callers need not guard the call to stay cheap when that level is
     * off.
     */
    private void logEnter(String method) {
        if (finer())
            log.entering(getLogName(), method, getIdPair());
    }

    private void logEnter(String method, Object obj) {
        if (finer())
            log.entering(getLogName(), method, getIdPair() + ": " + obj);
    }

    /**
     * The class short name plus ->BE names the subclass in entering records.
     */
    private String getLogName() {
        return LangUtils.getClassShortName(getClass()) + "->BE";
    }

    /**
     * Each call asks the backup manager's throttler for an instance; the verify and diagnose work
     * fetch one per run.
     */
    public Throttler.ThrottlerInstance getThrottlerInstance() {
        return backupManager.getThrottler().getInstance();
    }
}
