/*
 * Represents one client computer that sends backup data to this server, owning its manifest and
 * the manifests of any related sources. Incoming saves, metadata updates and deletions from the
 * client's session go into the manifest held in backupManifest, which backupStarted opens and
 * which backupStopped, backupCompleted or reset closes; each such call first passes isOkToBackup.
 * Readiness, out-of-space state, maintenance progress and statistics are pushed back to the client
 * as messages, and validateManifest compares the client's checksums and block numbers with the
 * local manifest to decide whether a sync must open. Restores and queries resolve either this
 * source's manifest manager or a lazily built related one, open a manifest and close it again in a
 * finally block. Pruning, migration and reduce jobs are queued on the backup manager instead of
 * running on the caller's thread.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.identity.IBackupSourceIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.CapacityManager;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceResource;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.BackupSourceMessageReceiver;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.message.backup.BackupTargetStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.manifest.sync.IBackupClientSyncMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.LocalRestoreQueue;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Throttler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The <code>BackupSource</code> class represents a remote source of backup data (client computer). Each backup
 * source has a manifest that is managed by this object.
 */

public class BackupSource extends BackupEntity {
    private static final Logger log = Logger.getLogger(BackupSource.class.getName());

    /**
     * Milliseconds a not-OK-to-backup condition may last, measured from its first occurrence,
     * before notOkToBackup closes the session. For example, with failures first seen at 1000 ms,
     * one at 7000 ms closes the session because 6000 > 5000.
     */
    private static final long NOT_OK_DURATION = 5000;

    /**
     * Written and cleared under the object lock in startRemoteRestore and stopRemoteRestore, but
     * read without the lock elsewhere, so a reader may briefly see a queue that is being stopped.
     */
    private RemoteRestoreQueue remoteRestoreQueue;
    /**
     * A non-null value means a local restore job exists, even if its queue has finished running;
     * startLocalRestore stops and replaces any previous queue, and stopLocalRestore nulls it.
     */
    private LocalRestoreQueue localRestoreQueue;

    /**
     * Keyed by ManifestManager.getIdPair of the related source's guid and this entity's target id.
     * Every access goes through synchronized methods, and duplicate keys keep the first entry
     * added.
     */
    private final Map<String, RelatedSource> relatedSources = new HashMap<String, RelatedSource>();

    /**
     * Built in the constructor with the hosted-destination flag, and must exist before
     * setAllottedCapacity runs there.
     */
    private final CapacityManager capacityManager;

    /**
     * Zero means no not-OK streak is in progress; otherwise it holds the time of the first refusal
     * in the current streak. A successful isOkToBackup does not reset it, only backupStarted or
     * the session close in notOkToBackup.
     */
    private long notOkToBackupTimestamp;
    /**
     * Open only for the length of a backup run; while it is null, isOkToBackup refuses every save,
     * update, delete and remove call.
     */
    private Manifest backupManifest;

    /**
     * Set when a MigrateManifestWork is queued so repeated migrateManifest calls queue only one;
     * reset clears it so a later connection can queue again.
     */
    private boolean migrationEnqueued;
    /**
     * Copied from configuration at each backupStarted, so a configuration change takes effect on
     * the next run, not during the current one.
     */
    private boolean checksumIncomingBackupData;

    /**
     * Passes the identity's isSource flag to the parent, then creates the capacity manager before
     * applying the allotted capacity, because setAllottedCapacity delegates straight to
     * capacityManager and would fail on a null field.
     */
    BackupSource(BackupEntityContext context) {
        super(context, context.getSource().isSource());

        capacityManager = new CapacityManager(this, super.getBackupManager().isHostedDestination());

        IBackupSourceIdentity source = context.getSource();
        setAllottedCapacity(source.getAllotted(), source.isAllottedForAllRelated());
    }

    // implementation

    @Override
    void connect(Session session) {
        // Installs two receivers on the session: general client messages go to a
        // BackupSourceMessageReceiver bound to this entity, and sync messages go to the parent's
        // sync handler, each wrapped in a MessageReceiverProxy.
        super.connect(session);

        session.setMessageReceiver(new MessageReceiverProxy(new BackupSourceMessageReceiver(this)),
                                   IBackupClientMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(super.getSyncHandler()), IBackupClientSyncMessage.class);
    }

    @Override
    protected void reset() {

        // Tears down in this order: stop any remote restore, stop a running backup with
        // DISCONNECT, allow a new migration to be queued, and close the backup manifest
        // unconditionally, which also covers a manifest left open while isBackingUp is false. The
        // parent reset runs last.
        stopRemoteRestore();
        backupStopped(BackupStopCode.DISCONNECT);
        migrationEnqueued = false;

        closeBackupManifest();

        super.reset();
    }

    @Override
    public void closeEntity() {

        // Tells the client it is not ready with NOT_AVAILABLE before stopping both restore queues
        // and releasing related manifest managers, then lets the parent close the entity.
        backupNotReady(BackupNotReadyCode.NOT_AVAILABLE);
        stopRemoteRestore();
        stopLocalRestore();
        closeRelatedSources();
        super.closeEntity();
    }

    @Override
    void authorize() {
        // Only delegates to the parent.
        super.authorize();
    }

    @Override
    public synchronized void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        // Records the stats through the parent, then forwards them to the client only when they
        // are flagged for remote sending and a session is connected. Send failures are only logged
        // here and never close the session, unlike most sends in this class.
        super.setArchiveMaintenanceStats(stats);
        try {
            if (stats.isSendRemote() && isConnected()) {
                boolean direct = isDirect();
                if (direct) {
                    stats = (ArchiveMaintenanceStats)Serializer.copy(stats); // copy since may go to 'self'
                }

                sendMessage(new ArchiveMaintenanceMessage(stats));
            }
        }
        catch (MessagingClosed x) {
            log.finer(msg("Session closed sending maintaining message. " + stats));
        }
        catch (Throwable x) {
            log.fine(msg("Exception sending maintaining message! " + stats + ", " + x));
        }
    }

    @Override
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        // Acts only when the flag really changed. Turning use off stops any running backup with
        // NOT_USING; turning it on asks the backup manager whether this remote id is blocked and,
        // if so, reports LICENSE_LIMIT_REACHED.
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        if (changed) {
            if (!usingForBackup) {
                log.info(msg("No longer using for backup, stopping any current backup..."));
                backupStopped(BackupStopCode.NOT_USING);
            }
            else {
                // check at the last possible moment...
                boolean isBlocked = getBackupManager().isBlocked(getRemoteId());
                if (isBlocked) {
                    backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                }
            }
        }
        return changed;
    }

    public RemoteRestoreQueue getRemoteRestoreQueue() {
        return remoteRestoreQueue;
    }

    public RestoreJob getRestoreJob() {
        // Returns null when no local restore queue exists.
        if (localRestoreQueue != null) {
            return localRestoreQueue.getRestoreJob();
        }
        return null;
    }

    @Override
    public synchronized boolean isInUse() {
        // A running local restore keeps the entity in use even when the parent reports it idle.
        return super.isInUse() || isLocalRestoring();
    }

    public synchronized boolean isOkToRemove() {
        // Removal is refused while the entity is in use, while its archive is being maintained, or
        // while the last not-ready code is MANIFEST_MOVED; a null code counts as no obstacle.
        if (isInUse() || isArchiveBeingMaintained()) {
            return false;
        }
        BackupNotReadyCode code = getStats().getBackupNotReadyCode();
        if (code != null) {
            boolean migrating = code.equals(BackupNotReadyCode.MANIFEST_MOVED);
            if (migrating) {
                return false;
            }
        }
        return true;
    }

    public boolean isLocalRestoring() {
        // True only while the queue is running, whereas isRestoreJob is true whenever a queue
        // object exists.
        return localRestoreQueue != null && localRestoreQueue.isQueueRunning();
    }

    public boolean isRestoreJob() {
        return localRestoreQueue != null;
    }

    public RestoreStats getLocalRestoreStats() {
        if (localRestoreQueue != null) {
            return localRestoreQueue.getLocalRestoreStats();
        }
        return null;
    }

    public LocalRestoreQueue getLocalRestoreQueue() {
        return localRestoreQueue;
    }

    // Initialize code - check for manifest.
    @Override
    public boolean checkManifestInitialization() {

        // When the parent reports the manifest initialized but the entity is not yet ready, it
        // reports readiness with MANIFEST_MIGRATION_NEEDED if that code is current and
        // MANIFEST_NOT_INITIALIZED otherwise. backupReady may still turn this into not-ready after
        // re-checking the rules, and the allotted capacity is confirmed afterwards.
        boolean initialized = super.checkManifestInitialization();
        if (initialized) {
            if (!isBackupReady()) {
                BackupNotReadyCode code = getStats().getBackupNotReadyCode();
                // For example, a current code of null or EXCEPTION becomes
                // MANIFEST_NOT_INITIALIZED, while MANIFEST_MIGRATION_NEEDED is passed on
                // unchanged.
                if (code == null || !BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED.equals(code)) {
                    code = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
                }
                backupReady(code);
                capacityManager.confirmAllottedCapacity();
            }
        }
        else {
            // An uninitialized manifest withdraws readiness only if it was granted; the file close
            // that follows runs in both cases.
            if (isBackupReady()) {
                backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
            }

            // cleanup of locks done so we can move/delete a manifest
            getManifestMgr().closeFiles();
        }
        return initialized;
    }

    @Override
    public void performPeriodicCheck() {

        //------------- periodic manifest initialized check -------------
        if (isUsingForBackup()) {
            // The first block runs only for sources used for backup, and it reads properties
            // without forcing initialization so the check itself does not initialize the manifest.
            BackupStats stats = getStats();

            // if the manifest is not initialized, kick off a re-initialize
            boolean initialized = getManifestMgr().isInitializedWithoutConfirming();
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            boolean migrationNeeded = props != null && props.isMigrationNeeded();
            // While properties say migration is needed, the periodic initialization check is
            // skipped entirely.
            if (!migrationNeeded) {
                BackupNotReadyCode code = stats.getBackupNotReadyCode();
                boolean notInitializedCode = code != null && BackupNotReadyCode.MANIFEST_NOT_INITIALIZED.equals(code);
                // Re-initialization runs when the manager reports it is not initialized or when
                // the last not-ready code is still MANIFEST_NOT_INITIALIZED, even if the manager
                // is initialized.
                if (!initialized || notInitializedCode) {
                    log.fine("Checking manifest initialization for source " + getSourceId());

                    checkManifestInitialization();
                }
            }

            if (stats.isOutOfSpace()) {
                long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
                // An out-of-space state older than 30 minutes, or 1,800,000 ms, is cleared and
                // capacity is checked again, which may set out-of-space once more with a fresh
                // timestamp.
                if (duration >= 30 * 60 * 1000) {
                    setOutOfSpace(null);
                    checkCapacity();
                }
            }
        }

        //------------- periodic isBackupReady check -------------
        if (isConnected()) {
            long duration = System.currentTimeMillis() - getReadyCheckTime();
            // 7,800,000 ms is 130 minutes. The ready-check time is refreshed by
            // checkBackupReadiness, so a client that sends no readiness check for that long has
            // its session closed.
            boolean expired = duration > 7800000L;
            if (expired) {
                log.info(msg("Failed to receive backup ready check, disconnecting..." + "duration=" + duration));
                closeSession();
                ThreadUtils.delay(100);
            }
        }

        // Runs on every periodic pass, connected or not, with normal priority; backupStopped,
        // backupCompleted and restoreStopped call it with priority true.
        enqueueReduceJob(false);

        super.performPeriodicCheck();
    }

    /**
     * Queues a reduce job if the archive is reducing.
     */
    public void enqueueReduceJob(boolean priority) {
        // Queues nothing unless the source is used for backup, its properties are already loaded
        // or readable without initializing, and those properties say a reduce is in progress; the
        // user-requested flag comes from the properties.
        if (isUsingForBackup()) {
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                boolean reducing = props.isReducing();
                if (reducing) {
                    boolean userRequested = props.isUserRequested();
                    getBackupManager().getMaintenanceManager().addMaintJob(getRemoteId(), userRequested, priority);
                }
            }
        }
    }

    /**
     * Compares the client's view of backup readiness with the actual readiness and informs the client only when they
     * differ.
     * 
     * @param notReadyCode The not ready code the client reports, or null if the client thinks the backup is ready.
     */
    public void checkBackupReadiness(BackupNotReadyCode notReadyCode) {

        boolean ready = notReadyCode == null;
        // Computes the server's own view without sending any message, so the comparison itself has
        // no side effects.
        BackupNotReadyCode actualNotReadyCode = BackupNotReadyRules.getBackupNotReadyCode(this); // no messages...
        boolean actualReady = actualNotReadyCode == null;

        boolean match;
        // Readiness matches when both sides say ready, or both say not ready with the same code
        // compared by ==. For example, client NOT_AVAILABLE against server
        // MANIFEST_NOT_INITIALIZED is a mismatch, as is client null against any non-null server
        // code.
        if (ready && actualReady) {
            match = true;
        }
        else if (!ready && !actualReady && notReadyCode == actualNotReadyCode) {
            match = true;
        }
        else {
            match = false;
        }

        // Refreshed on every check, matching or not, which is what keeps performPeriodicCheck from
        // closing the session after 130 minutes.
        setReadyCheckTime();

        log.info(msg("Backup readiness check - match=" + match + ", ready=" + ready + ", notReadyCode=" + notReadyCode +
                     ", actualReady=" + actualReady + ", actualNotReadyCode=" + actualNotReadyCode));

        if (!match) {
            // When the server considers itself ready but the client reported a code, NOT_AVAILABLE
            // fills the null code; actualReady stays true, so a ready message is sent carrying
            // that code.
            if (actualNotReadyCode == null) {
                actualNotReadyCode = BackupNotReadyCode.NOT_AVAILABLE; // just say not ready
            }
            backupReady(actualReady, actualNotReadyCode); // inform of actual readiness check
        }
    }

    private void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        // Does nothing beyond a log line for an unauthorized entity. A request for ready is
        // re-checked against the rules, and any non-null rule code turns it into not-ready with
        // that code.
        if (isAuthorized()) {
            try {
                if (ready) {
                    BackupNotReadyCode actual = BackupNotReadyRules.getBackupNotReadyCode(this); // no messages...
                    if (actual != null) {
                        ready = false;
                        notReadyCode = actual;
                    }
                }

                log.info(msg("Informing of backup readiness - ready=" + ready + ", notReadyCode=" + notReadyCode));

                // The ready path updates the parent state, messages the client and publishes an
                // event. The not-ready path does the same and also stops any remote restore, since
                // not-ready always ends an outbound restore.
                if (ready) {
                    super.backupReady(notReadyCode);
                    sendMessage(new BackupReadyMessage(notReadyCode));
                    sendEvent(new BackupReadyEvent(this));
                }
                else {
                    super.backupNotReady(notReadyCode);
                    sendMessage(new BackupNotReadyMessage(notReadyCode));
                    stopRemoteRestore();
                    sendEvent(new BackupNotReadyEvent(this, notReadyCode));
                }
            }
            catch (MessagingClosed x) {
                log.finer(msg("Session closed sending backup (not)ready message. ready=" + ready + ", notReadyCode=" +
                              notReadyCode));
            }
            catch (Throwable x) {
                logAndClose("Exception sending backup (not)ready message! ready=" + ready + ", notReadyCode=" +
                                    notReadyCode, x);
            }
        }
        else {
            log.info(msg("backupReady(): BackupSource not authorized, ready=" + ready + ", notReadyCode=" + notReadyCode));
        }
    }

    final boolean isManifestMigrationNeeded() {

        // Returns false both when no properties file exists and when reading it fails with an
        // IOException, so an unreadable file is treated as needing no migration.
        boolean migrationNeeded = false;
        if (getManifestMgr().propertiesExists()) {
            try {
                BackupArchiveProperties props = getManifestMgr().getProperties();
                if (props.isMigrationNeeded()) {
                    migrationNeeded = true;
                }
            }
            catch (IOException ex) {
                log.info(msg("BackupState not available in isManifestMigrationNeeded()!"));
            }
        }
        return migrationNeeded;
    }

    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // Always routes through the private method with ready false, so the rules are not
        // consulted.
        backupReady(false, notReadyCode);
    }

    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        // Readiness is requested only when the backup manager has started; otherwise the same code
        // is reported as not ready.
        backupReady(getBackupManager().isStarted(), notReadyCode);
    }

    public void validateManifest(MD5Value sourceTxLogChecksum, long sourceLastBlockNum,
        MD5Value sourcePropertiesChecksum, long sourcePathsLastModified) {

        log.info(msg("SYNC:: Received validate manifest request..." + "sourceTxLogChecksum=" + sourceTxLogChecksum +
                     ", sourceLastBlockNum=" + sourceLastBlockNum + ", sourcePropertiesChecksum=" +
                     sourcePropertiesChecksum + ", sourcePathsLastModified=" + sourcePathsLastModified));

        try {
            ManifestManager mgr = getManifestMgr();

            // Initialization is checked first so isBackupReady reflects the current manifest.
            // Every early exit below sends the short cancel result so the client is never left
            // waiting for a reply.
            checkManifestInitialization();

            if (!isBackupReady()) {
                log.info(msg("SYNC:: NOT READY after initialization check: " + "Skipping validate manifest"));
                backupNotReady(getStats().getBackupNotReadyCode());
                cancelValidating();
                return;
            }

            // The true argument asks the capacity manager for a full check; a non-null result
            // means there is no room, and setOutOfSpace messages the client only if the state
            // changed.
            OutOfSpaceStats oos = capacityManager.checkCapacity(true);
            if (oos != null) {
                log.info(msg("SYNC:: OUT OF SPACE: Skipping validate manifest"));
                setOutOfSpace(oos); // send message on change
                cancelValidating();
                return;
            }

            // Archive maintenance must stop before validation reads the manifest; if it cannot be
            // stopped, the session has already been closed by interruptMaintaining.
            boolean ok = interruptMaintaining();
            if (!ok) {
                cancelValidating();
                return;
            }

            // A reduce left at step 2 is finished synchronously here, so the block numbers and
            // checksums compared below are those after pruning.
            checkReduction(mgr);

            long now = System.currentTimeMillis();
            boolean txValid = true;
            boolean bmfValid = true;
            boolean propsValid = true;
            boolean pathsValid = true;

            Manifest manifest = mgr.openManifest();
            if (manifest == null) {
                log.info(msg("Failed to get open manifest: Skipping validate manifest!"));
                backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
                cancelValidating();
                return;
            }

            try {
                // Validating is set before the manifest values are read and is cleared only on a
                // full match; on a mismatch it stays set while the sync handler runs.
                setValidating(true);

                // The block number is reset before the last block number is read, so the value
                // compared is the one after the reset.
                manifest.getBlockManifest().resetBlockNumber();
                long targetLastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                MD5Value targetTxLogChecksum = manifest.getTxLog().getChecksum();
                MD5Value targetPropertiesChecksum = mgr.getServerProperties().getBackupSourceIdentityProperties()
                                                       .getChecksum();
                long targetPathsLastModified = mgr.getProperties().getBackupPathsLastModified();

                // Each of the four checks compares one client value with the matching local value:
                // the transaction log checksum, the last block number, the identity properties
                // checksum and the backup paths modification time.
                txValid = sourceTxLogChecksum.equals(targetTxLogChecksum);
                bmfValid = (sourceLastBlockNum == targetLastBlockNum);
                propsValid = sourcePropertiesChecksum.equals(targetPropertiesChecksum);
                pathsValid = (sourcePathsLastModified == targetPathsLastModified);
                // Matching path timestamps are still treated as a mismatch unless both the remote
                // backup paths and the remote retention policy are stored, so a sync will fetch
                // whichever is missing.
                if (pathsValid) {
                    boolean hasRemoteBackupPaths = mgr.hasRemoteBackupPaths();
                    boolean hasRemoteRetentionPolicy = mgr.hasRemoteRetentionPolicy();
                    if (!hasRemoteBackupPaths || !hasRemoteRetentionPolicy) {
                        log.info(msg("SYNC:: Missing remote paths or policy..." + "hasRemoteBackupPaths=" +
                                     hasRemoteBackupPaths + ", hasRemoteRetentionPolicy=" + hasRemoteRetentionPolicy));
                        pathsValid = false;
                    }
                }

                log.info(msg("SYNC:: Validating file manifest result..." + "txValid=" + txValid + ", bmfValid=" +
                             bmfValid + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid));

                boolean replace = false; // if local is empty and remote is not, tell remote to replace local w/new

                // On a full match the sync handler is closed, the manifest records the validation
                // time, and the keep-block state is taken from the properties during a reduce or
                // set to 0 otherwise.
                if (txValid && bmfValid && propsValid && pathsValid) {
                    setValidating(false);
                    getSyncHandler().close(); // close syncer so not currently synching
                    manifest.manifestValidated(now);
                    BackupArchiveProperties props = mgr.getProperties();
                    if (props.isReducing()) {
                        byte keepBlockState = props.getKeepBlockState();
                        setKeepBlockState(keepBlockState, "validateManifest(): reducing");
                        log.info(msg("SYNC:: Reducing!" + " keepBlockState=" + keepBlockState));
                    }
                    else {
                        setKeepBlockState((byte) 0, "validateManifest(): not reducing");
                    }
                }
                else { // not same manifest?
                    log.info(msg("Manifest invalid, init sync " +
                                 (!txValid ? ("; sourceTxLogChecksum=" + sourceTxLogChecksum + ", targetTxLogChecksum=" + targetTxLogChecksum) : "") +
                                 (!bmfValid ? ("; sourceLastBlockNum=" + sourceLastBlockNum + ", targetLastBlockNum=" +
                                               targetLastBlockNum) : "") +
                                 (!propsValid ? ("; sourcePropertiesChecksum=" + sourcePropertiesChecksum +
                                                 ", targetPropertiesChecksum=" + targetPropertiesChecksum) : "") +
                                 (!pathsValid ? ("; sourcePathsLastModified=" + sourcePathsLastModified +
                                                 ", targetPathsLastModified=" + targetPathsLastModified) : "")));

                    // On any mismatch the sync handler opens with the four flags, so it can act
                    // only on the parts that differ, and it records the client's path timestamp.
                    getSyncHandler().open(now, txValid, bmfValid, propsValid, pathsValid);
                    getSyncHandler().setClientBackupPathsLastModified(sourcePathsLastModified);

                    // Replace is requested only when the transaction log differs and the local log
                    // has zero records; for example, a local log with 3 records and a different
                    // checksum gives replace false and leaves the sync to reconcile it.
                    if (!txValid && manifest.getTxLog().getNumRecords() == 0) {
                        log.warning(msg("SYNC:: Empty local manifest!" + " Telling remote source to replace manifest!"));
                        replace = true;
                    }
                    // else sync in progress, do nothing
                }

                // Sent on both branches, carrying the four flags, the local last block number, the
                // validation time and the replace request, followed by a stats update.
                sendMessage(new ValidateManifestResultMessage(txValid, bmfValid, propsValid, pathsValid,
                                                              targetLastBlockNum, now, replace));

                sendBackupStatsToRemote();
            }
            catch (FileLockException e) {
                String msg = msg("FileLockException during validateManifest, sending backup NOT ready! " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
                backupNotReady(BackupNotReadyCode.EXCEPTION);
                cancelValidating();
            }
            finally {
                // Runs on every path after the manifest opened, including the early cancellations
                // inside the try.
                mgr.closeManifest(manifest);
                mgr.closeFilesIfUnused();
            }
        }
        catch (Throwable x) {
            // Any other failure, including ones from the early checks before the manifest opened,
            // is logged and closes the session with a manifest check.
            logAndCloseWithManifestCheck("SYNC:: Exception validating manifest!", x);
        }
    }

    private void cancelValidating() throws MessageException {
        // Builds the short form of the result message used by every early exit of
        // validateManifest.
        sendMessage(new ValidateManifestResultMessage(true));
    }

    private boolean interruptMaintaining() throws IOException {
        // interrupt any running archive maintenance job
        if (isArchiveBeingMaintained()) {
            log.info(msg("SYNC:: Maintaining, interrupting..."));
            getBackupManager().getMaintenanceManager().interruptMaintJob(getSourceId());
            log.info(msg("SYNC:: Maintaining, interrupted"));
            if (isArchiveBeingMaintained()) { // sanity check
                DebugException d = new DebugException(msg("SYNC:: Still marked as maintaining after interrupt, setting to false!"));
                logAndClose(d.getMessage(), d);
                return false;
            }
        }
        return true;
    }

    private void checkReduction(ManifestManager mgr) throws IOException {
        // Only the STEP_2_PRUNE_BLOCKS state triggers work, and the job runs on the caller's
        // thread. Without both a remote retention policy and remote backup paths the step is
        // skipped with a warning and validation continues.
        BackupArchiveProperties.ReduceState reduceState = mgr.getProperties().getReduceState();
        if (reduceState == BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS) {
            log.info(msg("SYNC:: REDUCE is on STEP_2, finish now..."));
            ArchiveMaintenanceResource resource = new ArchiveMaintenanceResource(this);
            ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, getThrottlerInstance());
            RetentionPolicy policy = mgr.getRemoteRetentionPolicy();
            SecurePathSet pathSet = mgr.getRemoteBackupPaths();
            if (policy == null || pathSet == null) {
                log.warning(msg("SYNC:: FAILED to run REDUCE STEP_2, Missing policy " +
                                "or secure path set! policy=" + policy + ", pathSet=" + pathSet + ", " + this));
            }
            else {
                job.enableReduce(policy, pathSet);
                job.runJob();
            }
        }
    }

    /** Clears the entire archive and reports the result */
    public void clearManifest() {
        try {
            // The client gets the result of the clear in a message; an exception instead closes
            // the session.
            log.warning(msg("CLEARING MANIFEST!!!"));
            boolean ok = getManifestMgr().clear();
            sendMessage(new ClearManifestResultMessage(ok));
        }
        catch (Throwable x) {
            logAndClose("Exception clearing manifest!", x);
        }
    }

    public void maintainArchive() {
        try {
            // Queues a user-requested maintenance job for this source id; a failure to queue
            // closes the session.
            getBackupManager().getMaintenanceManager().addUserRequestedMaintJob(getSourceId());
        }
        catch (Throwable x) {
            logAndClose("Exception maintaining archive!", x);
        }
    }

    @Override
    public synchronized void backupStarted() {
        try {
            // The manifest opened here stays open for the whole run and is used by every save
            // call; the not-OK streak and the per-run stats are reset first, so errors from an
            // earlier run do not count.
            super.backupStarted();

            backupManifest = getManifestMgr().openManifest();
            resetNotOkToBackupTimestamp();

            BackupStats stats = getStats();
            stats.resetBackupRunStats();

            // The capacity check result is not used here; isOkToBackup later asks the capacity
            // manager whether space remains.
            capacityManager.checkCapacity(false); // check again
            sendBackupStatsToRemote();

            // The configuration value is read as a Boolean object and unboxed, so a non-Boolean
            // value would fail the cast and close the session through the catch below.
            checksumIncomingBackupData = ((Boolean)getBackupManager().getConfig().checksumIncomingBackupData.getValue()).booleanValue();
            if (checksumIncomingBackupData) {
                log.fine(msg("Checksum incoming backup data is TRUE"));
            }
        }
        catch (Throwable x) {
            logAndCloseWithManifestCheck("Exception starting backup!", x);
        }
    }

    @Override
    public synchronized void backupStopped(BackupStopCode stopReasonCode) {

        // Acts only while a backup is running, so calls from reset or setUsingForBackup on an idle
        // source change nothing. The manifest is committed and closed before the parent records
        // the stop.
        if (isBackingUp()) {
            getStats().getSessionStopwatch().stop();
            closeBackupManifest();
            super.backupStopped(stopReasonCode);

            sendEvent(new BackupStoppedEvent(this, stopReasonCode));
            sendBackupStatsToRemote();

            enqueueReduceJob(true);
        }
        // else disconnected...
    }

    @Override
    public synchronized void backupCompleted() {
        // Unlike backupStopped there is no isBackingUp guard, so the stopwatch is stopped and the
        // manifest closed on every call.
        getStats().getSessionStopwatch().stop();
        closeBackupManifest();
        super.backupCompleted();

        sendEvent(new BackupCompletedEvent(this));
        sendBackupStatsToRemote();

        enqueueReduceJob(true);

    }

    private void closeBackupManifest() {

        // The file manifest is committed before the manifest is closed, so entries written during
        // the run are flushed.
        if (backupManifest != null) {
            FileManifest fmf = backupManifest.getFileManifest();
            if (fmf != null) {
                fmf.commit();
            }
        }

        // Called even when backupManifest is null; nulling the field afterwards makes isOkToBackup
        // refuse any late save calls.
        getManifestMgr().closeManifest(backupManifest);
        backupManifest = null;
    }

    @Override
    public synchronized void restoreStopped(RestoreJob job) {
        // A finished restore may have held up a reduce, so a reduce job is queued with priority.
        super.restoreStopped(job);
        enqueueReduceJob(true);
    }

    @Override
    public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        // A null argument clears the out-of-space state. The client is messaged only when the
        // state changed and a session is connected, and a send failure closes the session.
        boolean changed = super.setOutOfSpace(outOfSpaceStats);
        if (changed) {
            try {
                if (isConnected()) {
                    sendMessage(new OutOfSpaceMessage(outOfSpaceStats));
                }
            }
            catch (Throwable x) {
                logAndClose("Exception sending out of space msg!", x);
            }
        }
        return changed;
    }

    public void sendBackupStatsToRemote() {
        // Failures are only logged at finer detail and never close the session, because callers
        // use this as a best-effort update.
        try {
            sendMessage(new BackupTargetStatsMessage(getStats()));
        }
        catch (Throwable e) {
            log.finer(msg("Problem sending remote stats...e=" + e));
        }
    }

    public void setBackupUsageStats(BackupUsageStats usageStats) {
        BackupStats stats = getStats();

        boolean scanning = usageStats.isScanning();
        // The scanning change is computed before setScanning overwrites it, so the progress line
        // is logged once per start or end of a scan rather than on every update.
        boolean scanningChanged = stats.isScanning() != scanning;

        stats.setScanning(scanning);
        stats.setNumFilesScanned(usageStats.getNumFilesScanned());
        stats.setNumBytesScanned(usageStats.getNumBytesScanned());
        stats.setNumRemainingFilesToBackup(usageStats.getNumRemainingFiles());
        stats.setNumRemainingSourceBytes(usageStats.getNumRemainingBytes());
        stats.setSessionSourceBytesCompleted(usageStats.getSessionSourceBytesCompleted());
        stats.setSessionCompletedRateInBytesPerSec(usageStats.getSessionCompletedRate());

        // The scan counters are also stored in the persistent server properties, but only if they
        // can be read without initializing the manifest.
        BackupServerProperties p = (BackupServerProperties)getManifestMgr().getPropertiesWithoutInitializing();
        if (p != null) {
            p.setNumFilesScanned(usageStats.getNumFilesScanned());
            p.setNumBytesScanned(usageStats.getNumBytesScanned());
            p.setNumRemainingFiles(usageStats.getNumRemainingFiles());
            p.setNumRemainingBytes(usageStats.getNumRemainingBytes());
            p.store();
        }

        if (scanningChanged) { // display once...
            log.info(stats.toProgressString());
        }

        sendEvent(new BackupUsageStatsEvent(this, usageStats));
    }

    public void saveBackupData(BackupData backupData) {
        try {
            long start = System.currentTimeMillis();

            // Every save-type call is gated the same way; a refusal counts toward the not-OK limit
            // and the data is silently dropped.
            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping save backup data - backupData=" + backupData));
                return;
            }

            // just for verification
            if (checksumIncomingBackupData) {
                // When enabled, the MD5 of the received data buffer must equal the checksum the
                // client sent; a mismatch throws, and the catch-all below logs it and closes the
                // session.
                ByteBuffer buf = backupData.getDataBuffer();
                byte[] confirm = MD5.generateChecksum(buf);
                if (!ByteArray.equals(confirm, backupData.getBackupChecksum().array())) {
                    throw new DebugException("saveBackupData: backup checksum FAILED!");
                }
            }

            backupManifest.saveBackupData(backupData);

            gatherRate();
            BackupStats stats = getStats();
            // Source bytes received grow by the original length, while the receive duration
            // records elapsed time together with the stored backup length.
            stats.adjustNumSourceBytesReceived(backupData.getSourceLength());
            stats.getReceiveDuration().addTimeAndBytes(System.currentTimeMillis() - start, backupData.getBackupLength());
        }
        catch (DataFileTooLargeException e) {
            // A data file that cannot grow further is reported as out of space with reason
            // DATA_FILE_TOO_LARGE rather than by closing the session.
            long dataSize = getManifestMgr().initStats().getDataSize();
            String msg = msg("Data file TOO LARGE during saveBackupData! Indicating OUT OF SPACE! " + "- dataSize=" +
                             dataSize + ", backupData=" + backupData + ", " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
            OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE);
            setOutOfSpace(oos);
        }
        catch (DataFileClosedException e) {
            // A closed data file counts as one more refusal toward the not-OK limit instead of an
            // immediate close.
            log.warning(msg("Data file closed during saveBackupData! " + "- backupData=" + backupData + ", " + e));
            notOkToBackup();
        }
        catch (Throwable x) {
            logAndCloseWithManifestCheck("Exception saving backup data!", x);
        }
    }

    private void resetNotOkToBackupTimestamp() {
        notOkToBackupTimestamp = 0;
    }

    private boolean isOkToBackup() {
        // Checks run in order: a backup must be running, capacity must remain, and the backup
        // manifest must be open. The first failing check sets ok false, and any failure feeds
        // notOkToBackup.
        boolean ok = true;
        if (!isBackingUp()) {
            ok = false;
        }
        else if (!capacityManager.hasSpace()) {
            log.fine(msg("OUT OF SPACE!"));
            ok = false;
        }
        else if (backupManifest == null) {
            log.fine(msg("NULL BACKUP MANIFEST! " + backupManifest));
            ok = false;
        }

        if (!ok) {
            notOkToBackup();
        }

        return ok;
    }

    private void notOkToBackup() {
        long now = System.currentTimeMillis();
        // The first refusal only records its time; later refusals close the session once more than
        // NOT_OK_DURATION has passed. For example, refusals at 1000, 4000 and 7000 ms do nothing,
        // nothing, then close at the third.
        if (notOkToBackupTimestamp == 0) {
            notOkToBackupTimestamp = now;
        }
        else if (now - notOkToBackupTimestamp > NOT_OK_DURATION) {
            String msg = "Not OK to backup duration exceeded, CLOSING SESSION!";
            logAndClose(msg, new DebugException(msg));
            // The streak is reset after closing so a later run starts counting from zero.
            resetNotOkToBackupTimestamp();
        }
    }

    public void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData) {

        if (finer()) {
            logEnter("saveBackupFile", "fileVersion=" + fileVersion + ", versionData=" + versionData);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping save backup file - fileVersion=" + fileVersion));
                return;
            }

            // The keep-block state set during validateManifest is passed with each saved file.
            backupManifest.saveBackupFile(fileVersion, versionData, getKeepBlockState());

            if (finer()) {
                log.finer(getSourceId() + " Saved: " + fileVersion.getFileId() + "(" + versionData.getSourceLength() +
                          " bytes)");
            }

            gatherRate();

            BackupStats stats = getStats();
            // Each saved file lowers the remaining-files count by one; the receive duration gets
            // elapsed time only, without bytes.
            stats.adjustNumRemainingFilesToBackup(-1);

            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        }
        catch (DataFileClosedException e) {
            log.warning(msg("Data file(s) closed during saveBackupFile! - fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        }
        catch (Throwable x) {
            logAndCloseWithManifestCheck("Exception saving a completed backup file! - fileVersion=" + fileVersion, x);
        }
    }

    public void updateMetadata(FileId fileId, long metadataBlockNumber, long sourceLastModified) {

        if (finer()) {
            logEnter("updateMetadata", "fileId=" + fileId + ", metadataBlockNumber=" + metadataBlockNumber +
                                       ", sourceLastModified=" + sourceLastModified);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping update metadata - fileId=" + fileId));
                return;
            }

            // Writes directly to the file manifest; a metadata-only update also lowers the
            // remaining-files count by one, the same as a full file save.
            backupManifest.getFileManifest().updateMetadata(fileId, metadataBlockNumber, sourceLastModified);

            gatherRate();
            BackupStats stats = getStats();
            stats.adjustNumRemainingFilesToBackup(-1);

            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        }
        catch (DataFileClosedException e) {
            log.warning(msg("Data file(s) closed during updateMetadata! - fileId=" + fileId + ", " + e));
            notOkToBackup();
        }
        catch (Throwable x) {
            logAndCloseWithManifestCheck("Exception updating metadata! - fileId=" + fileId, x);
        }
    }

    public void deleteBackupFile(SecureFileVersion fileVersion) {

        if (finer()) {
            logEnter("deleteBackupFile", "fileVersion=" + fileVersion);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping delete backup file - fileVersion=" + fileVersion));
                return;
            }

            // Deletions record receive time but, unlike saves, do not change the remaining-files
            // count.
            backupManifest.deleteBackupFile(fileVersion);
            gatherRate();

            BackupStats stats = getStats();
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        }
        catch (DataFileClosedException e) {
            log.warning(msg("Data file(s) closed during deleteBackupFile! - fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        }
        catch (Throwable x) {
            logAndCloseWithManifestCheck("Exception deleting a backup file - fileVersion=" + fileVersion, x);
        }
    }

    public void removeBackupFile(FileId fileId, long timestamp) {

        if (finer()) {
            logEnter("removeBackupFile", "fileId=" + fileId);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping remove backup file - fileId=" + fileId));
                return;
            }

            // Removes by file id and timestamp; like deletions, it leaves the remaining-files
            // count alone.
            backupManifest.removeBackupFile(fileId, timestamp, true);
            gatherRate();

            BackupStats stats = getStats();
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        }
        catch (DataFileClosedException e) {
            log.warning(msg("Data file(s) closed during removeBackupFile! - fileId=" + fileId + ", " + e));
            notOkToBackup();
        }
        catch (Throwable x) {
            logAndCloseWithManifestCheck("Exception during removeBackupFile - fileId=" + fileId, x);
        }
    }

    public void startLocalRestore(SecureRestoreJob job, byte[] privateKey) {

        log.info(msg("Starting a local restore. " + job));

        try {
            // Any previous local restore is stopped first, so at most one local restore queue
            // exists.
            stopLocalRestore();

            // The job's source id selects either this source's manager or a related one, and an
            // uninitialized or unknown manager yields null.
            ManifestManager manager = getManifestManager(job.getSourceId());
            if (manager != null) {

                // A failed maintenance interrupt is only logged, and the restore starts anyway.
                boolean ok = interruptMaintaining();
                if (!ok) {
                    log.warning(msg("Local Restore: Failed to interrupt maintaining job!"));
                    // keep going
                }

                localRestoreQueue = new LocalRestoreQueue(this, manager, job, privateKey);
                localRestoreQueue.start();
            }
            else {
                // With no manager the failure is only logged; unlike the remote case, no message
                // is sent to the client.
                log.warning("Local Restore: No ManifestManager found! " + job);
            }

        }
        catch (Throwable e) {
            log.log(Level.SEVERE, msg("Exception starting local restore! - e=" + e), e);
        }
    }

    public void stopLocalRestore() {

        // Not synchronized, so it relies on callers not starting and stopping local restores at
        // the same time.
        if (localRestoreQueue != null) {
            log.info(msg("Stopping a local restore."));
            localRestoreQueue.stop();
            localRestoreQueue = null;
        }
    }

    public void startRemoteRestore(SecureRestoreJob job) {

        try {
            log.info(msg("Starting a remote restore. " + job));

            // The job is marked as not local before the previous remote restore is stopped and a
            // new queue is built.
            job.setLocalRestore(false);
            stopRemoteRestore();

            ManifestManager manager = getManifestManager(job.getSourceId());
            if (manager != null) {

                boolean ok = interruptMaintaining();
                if (!ok) {
                    log.warning(msg("Remote Restore: Failed to interrupt maintaining job!"));
                    // keep going
                }

                // Tells the backup manager whether this entity is site-local before the outbound
                // restore begins.
                getBackupManager().setCurrentBackupEntitySiteLocal(isSiteLocal(), "Outbound restore for " + this);

                RemoteRestoreQueue rrq = new RemoteRestoreQueue(this, manager, job);
                // The field is set under the lock before start, so a concurrent stopRemoteRestore
                // can already find and stop the new queue.
                synchronized (this) {
                    remoteRestoreQueue = rrq;
                }
                rrq.start();
            }
            else {
                log.warning(msg("Remote Restore: No ManifestManager found! Remote restore NOT READY! " + job));
                // With no usable manager the client is told the restore is not ready.
                sendMessage(new RestoreNotReadyMessage());
            }

        }
        catch (Throwable e) {
            log.log(Level.SEVERE, msg("Exception starting remote restore! - e=" + e), e);
        }
    }

    public void stopRemoteRestore() {

        // The field is read once and the queue is stopped outside the lock; it is cleared only if
        // it still holds the same queue, so a queue installed meanwhile by startRemoteRestore is
        // not dropped.
        RemoteRestoreQueue rrq = remoteRestoreQueue;
        if (rrq != null) {
            log.info(msg("Stopping a remote restore."));
            rrq.stop();
            synchronized (this) {
                if (remoteRestoreQueue == rrq) {
                    remoteRestoreQueue = null;
                }
            }
        }
    }

    public void setAllottedCapacity(long allotted, boolean allRelated) {
        capacityManager.setAllottedCapacity(allotted, allRelated);
    }

    public void checkCapacity() {
        capacityManager.checkCapacity();
    }

    public long getEstimatedFreeSpace() {
        return capacityManager.getEstimatedFreeSpace();
    }

    public void updateManifestPath(String manifestPath, String softDeletePath) throws IOException {
        String oldManifestPath = getManifestMgr().getManifestPath();
        // Paths are compared as File objects, which compares abstract pathnames, so two spellings
        // of the same directory count as different and trigger a move.
        if (!new File(oldManifestPath).equals(new File(manifestPath))) {
            setManifestPath(manifestPath, softDeletePath);
        }
        else {
            log.finer("Manifest path is the same...no change necessary. - this=" + this);
        }
    }

    public void setManifestPath(String manifestPath, String softDeletePath) throws IOException {

        ManifestManager mm = getManifestMgr();
        String oldManifestPath = mm.getManifestPath();

        log.info("Changing the manifest path. manifestPath=" + manifestPath + ", oldManifestPath=" + oldManifestPath +
                 ", this=" + this);

        // Readiness is withdrawn before the path changes, so no backup writes into a manifest that
        // is being moved.
        if (isBackupReady()) {
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }

        mm.setNewManifestPath(manifestPath, softDeletePath);

        if (isUsingForBackup()) {
            log.fine(msg("New manifest path; re-initializing."));
            // Re-initialization at the new path happens only for sources used for backup.
            mm.initialize();
        }

        // Any out-of-space state belonged to the old location and is cleared. backupReady then
        // re-evaluates the rules, which can still report not ready, for example when the manifest
        // has not initialized.
        setOutOfSpace(null);
        backupReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
    }

    public boolean pruneFileHistories() {
        // Queues the prune only for sources used for backup; the return value tells whether it was
        // queued.
        if (isUsingForBackup()) {
            getBackupManager().enqueueBackupWork(new PruneFileHistoriesWork(this));
            return true;
        }
        return false;
    }

    public byte[] getDataKey() {
        // Returns null both when the properties hold no key and when reading them throws; the
        // exception is only logged.
        try {
            BackupServerProperties props = getManifestMgr().getServerProperties();
            byte[] dataKey = props.getDataKey();
            if (dataKey != null) {
                return dataKey;
            }
            log.info(msg("No dataKey!"));
        }
        catch (Throwable e) {
            String msg = msg("Exception getting data key! " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
        }
        return null;
    }

    private ManifestManager getManifestManager(long sourceId) {

        // Chooses this source's own manager for its own id and a related manager otherwise. Any
        // manager that fails to initialize is reported as null, as is an unknown related id.
        ManifestManager mgr = null;
        if (getSourceId() == sourceId) {
            mgr = super.getManifestMgr();
        }
        else {
            mgr = getRelatedManifestManager(sourceId);
        }

        if (mgr != null && !mgr.initialize()) {
            log.warning(msg("ManifestManager is NOT initialized for sourceId=" + sourceId));
            return null;
        }

        return mgr;
    }

    public synchronized void addRelatedSources(Collection<IBackupSourceIdentity> sources) throws IOException {
        // Adds each identity under the object lock; an IOException on one stops the loop, leaving
        // earlier ones added.
        for (IBackupSourceIdentity source : sources) {
            addRelatedSource(source);
        }
    }

    public synchronized void addRelatedSource(IBackupSourceIdentity source) throws IOException {

        // The key pairs the related source's guid with this target id; no manager is created here,
        // only later in RelatedSource.getManager.
        String key = ManifestManager.getIdPair(source.getGuid(), getTargetId());
        if (!relatedSources.containsKey(key)) {
            log.finer(msg("Adding a related source=" + source));
            relatedSources.put(key, new RelatedSource(source));
        }
        else {
            log.finer(msg("Related source already added - source=" + source));
        }
    }

    private synchronized ManifestManager getRelatedManifestManager(long sourceId) {
        // The assert, active only when assertions are enabled, checks that the key is not this
        // source's own pair.
        final String key = ManifestManager.getIdPair(sourceId, getTargetId());
        assert !getIdPair().equals(key);
        RelatedSource entry = (RelatedSource)relatedSources.get(key);
        return entry != null ? entry.getManager() : null;
    }

    private synchronized void closeRelatedSources() {
        // Releases the manager of every related source that has created one; sources whose manager
        // was never built are skipped.
        for (Iterator i = relatedSources.values().iterator(); i.hasNext();) {
            RelatedSource related = (RelatedSource)i.next();
            related.closeManager();
        }
    }

    public synchronized Collection<RelatedSource> getRelatedSources() {
        // Returns a copy so callers can iterate without holding this object's lock.
        return new ArrayList<RelatedSource>(relatedSources.values());
    }

    public synchronized long getSizeOfAllRelatedManifests() throws IOException {
        // Adds each related manifest's size to this source's own; calling getManager here may
        // create managers for related sources that had none yet.
        long total = getManifestMgr().getManifestSize();
        for (Iterator i = relatedSources.values().iterator(); i.hasNext();) {
            RelatedSource related = (RelatedSource)i.next();
            ManifestManager relatedMgr = related.getManager();
            if (relatedMgr != null) {
                total += relatedMgr.getManifestSize();
            }
        }
        return total;
    }

    public SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }

        // Each query follows the same pattern: resolve the manager by source id, open a manifest,
        // close it in finally, and return an empty set when the manager or manifest is
        // unavailable.
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getChildrenFileVersions(backupQueryData.getFileId(),
                                                            backupQueryData.getTimestamp(),
                                                            backupQueryData.isIncludeDeleted());
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        return new SecureFileVersionSet();
    }

    public VersionSet getAllVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }

        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getVersionSet(backupQueryData.getFileId());
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        return new VersionSet();
    }

    public VersionSet getAllEarlierVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllEarlierVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }

        VersionSet vs = new VersionSet();
        // A timestamp of 0 means no upper bound; for example 0 keeps every version, while 500
        // keeps only versions stamped at or before 500.
        long timestamp = (backupQueryData.getTimestamp() == 0) ? Long.MAX_VALUE : backupQueryData.getTimestamp();
        VersionSet tempSet = getAllVersions(backupQueryData);
        for (Version v : tempSet.getVersions()) {
            if (v.getTimestamp() <= timestamp) {
                vs.add(v);
            }
        }
        return vs;
    }

    public FileContents getFileContents(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }

        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getFileContents(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                                                    backupQueryData.isIncludeDeleted());
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        // When nothing can be opened, returns an empty contents object for the requested file id
        // rather than null.
        return new FileContents(backupQueryData.getFileId());
    }

    public SecureFileVersionSet getClosestFileVersionForAll(BackupQueryData backupQueryData,
                                                            Collection<FileId> fileIds) throws IOException {
        if (finer()) {
            logEnter("getClosestFileVersionsForAll", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData +
                                                     ", #fileIds=" + fileIds.size());
        }

        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileIds, backupQueryData.getTimestamp(),
                                                          backupQueryData.isIncludeDeleted());
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        return new SecureFileVersionSet();
    }

    public SecureFileVersion getLatestFileVersion(FileId fileId, long sourceId) throws IOException {
        if (finer()) {
            logEnter("getLatestFileVersion", "idPair=" + getIdPair() + ", fileId=" + fileId + ", sourceId=" + sourceId);
        }
        // Delegates with timestamp 0.
        return getFileVersion(fileId, sourceId, 0L);
    }

    public SecureFileVersion getFileVersion(FileId fileId, long sourceId, long timestamp) throws IOException {
        if (finer()) {
            logEnter("getLatestFileVersion", "idPair=" + getIdPair() + ", fileId=" + fileId + ", sourceId=" + sourceId);
        }

        // Unlike the set-returning queries, returns null when no manager or manifest is available.
        ManifestManager m = getManifestManager(sourceId);
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileId, timestamp);
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        return null;
    }

    public FileVersionSet searchFileVersions(BackupQueryData backupQueryData, String searchRegex, Blowfish128 cipher)
        throws IOException {
        if (finer()) {
            logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex +
                                           ", backupQueryData=" + backupQueryData);
        }

        // Always searches this source's own manifest, not a related one, and throws an IOException
        // instead of returning an empty result when the manifest cannot be opened.
        Manifest manifest = getManifestMgr().openManifest();
        if (manifest == null) {
            throw new IOException(msg("Failed to open the manifest for searchFileVersions"));
        }
        try {
            FileVersionSet fileVersionSet = manifest.searchForFileVersions(searchRegex, backupQueryData.getTimestamp(),
                                                                           backupQueryData.isIncludeDeleted(), cipher);
            return fileVersionSet;
        }
        finally {
            getManifestMgr().closeManifest(manifest);
        }
    }

    // sends the related source's file paths in batches; the last message is flagged as complete
    public void sendRelatedPaths(long sourceId) {
        try {
            // Stays true on every path that sends no final message, so the client always receives
            // a closing empty batch unless the session drops mid-stream.
            boolean sendEmpty = true;

            ManifestManager mgr = getRelatedManifestManager(sourceId);
            if (mgr != null) {

                // Manifests older than version 4 are answered with an empty final batch.
                if (mgr.getProperties().getManifestVersion() < 4) {
                    log.info("sendRelatedPaths(): Manifest is NOT version 4..." + "return empty list - " + this);
                }
                else {
                    Manifest manifest = mgr.openManifest();
                    if (manifest != null) {
                        try {
                            Stopwatch st = new Stopwatch();
                            log.fine(msg("Sending related paths for sourceId=" + sourceId));

                            FileManifest fileManifest = manifest.getFileManifest();
                            int count = 0;
                            // Batches are cut at 512 * 1024 = 524,288 bytes of file id plus
                            // encrypted path bytes; for example, entries of about 1000 bytes each
                            // send a batch after roughly 525 entries.
                            long MAX_BATCH_LEN = 512 * 1024;
                            long batchLen = 0;
                            Collection<SecureBackupFilePaths.BackupFilePathData> data = new ArrayList(2000);

                            IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator();
                            while (iter.hasNext()) {
                                // On disconnect the method returns without a final message; the
                                // finally block still closes the manifest.
                                if (!isConnected()) {
                                    log.info(msg("sendRelatedPaths: disconnected!"));
                                    return;
                                }

                                FileManifest.FileManifestEntry entry = iter.next();

                                // The count includes resource files even though only non-resource
                                // files are sent.
                                ++count;
                                SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
                                if (!backupFile.isResourceFile()) {
                                    FileId fileId = backupFile.getFileId();
                                    byte[] encPathBytes = backupFile.getEncPathBytes();
                                    batchLen += fileId.length() + encPathBytes.length;
                                    data.add(new SecureBackupFilePaths.BackupFilePathData(fileId, encPathBytes));
                                    if (batchLen >= MAX_BATCH_LEN) {
                                        log.fine(msg("Sending batch of related paths - " + "sourceId=" + sourceId +
                                                     ", count=" + count + ", batchLen=" + batchLen));
                                        sendMessage(new RelatedPathsDataMessage(data, false, sourceId));
                                        data.clear();
                                        batchLen = 0;
                                    }
                                }
                            }
                            // The final batch may be empty when the last partial batch was already
                            // sent; its true flag marks the stream complete.
                            sendMessage(new RelatedPathsDataMessage(data, true, sourceId));
                            sendEmpty = false;
                            log.fine(msg("DONE sending related paths - " + "time(ms)=" + st.stop() + ", sourceId=" +
                                         sourceId + ", #fileIds=" + count));
                        }
                        finally {
                            mgr.closeManifest(manifest);
                        }
                    }
                }
            }

            if (sendEmpty) {
                sendMessage(new RelatedPathsDataMessage(new ArrayList(0), true, sourceId));
            }
        }
        catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception sending related paths! - e=" + e, e);
        }
    }

    public synchronized void migrateManifest() {
        // Queues migration only once per connection; reset is the only place that clears the flag.
        if (!migrationEnqueued) {
            getBackupManager().enqueueBackupWork(new MigrateManifestWork(this));
            migrationEnqueued = true;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // Capacity details are shown only for non-hosted destinations, and related-source keys
        // only when FINER logging is enabled.
        if (!super.getBackupManager().isHostedDestination()) {
            sb.append(", capacityManager=").append(capacityManager);
        }
        if (remoteRestoreQueue != null) {
            sb.append(", remoteRestoreQueue=").append(remoteRestoreQueue);
        }
        if (localRestoreQueue != null) {
            sb.append(", localRestoreQueue=").append(localRestoreQueue);
        }
        if (relatedSources != null && log.isLoggable(Level.FINER)) {
            sb.append(", ").append(relatedSources.keySet());
        }
        sb.append("]");
        return sb.toString();
    }

    // Helpers

    private void logEnter(String method, Object obj) {
        // Logs method entry through Logger.entering with the id pair in front of the details;
        // callers guard it with finer().
        log.entering("BackupSource", method, getIdPair() + ": " + obj);
    }

    // Public inner classes

    public class RelatedSource {

        /**
         * Each related source keeps its identity and builds its manifest manager on first use,
         * using this source's manager class and target id.
         */
        private final IBackupSourceIdentity source;
        private ManifestManager manager;

        protected RelatedSource(IBackupSourceIdentity identity) {
            source = identity;
        }

        public IBackupSourceIdentity getSource() {
            return source;
        }

        public ManifestManager getManager() {
            // The manager is created on first call from the manifest path the backup manager holds
            // for the identity; with no path it stays null, the warning is logged again on every
            // call, and creation is retried each time.
            if (manager == null) {
                String manifestPath = getBackupManager().getManifestPath(source);
                if (LangUtils.hasValue(manifestPath)) {
                    Class<? extends ManifestManager> cl = getManifestMgr().getConfig().getManifestManagerClass();
                    boolean softDeleteOfFiles = ((Boolean)getBackupManager().getConfig().softDeleteOfFiles.getValue()).booleanValue();
                    long blockArchiveDataFileSize = ((Long)getBackupManager().getConfig().blockArchiveDataFileSize.getValue()).longValue();
                    ManifestConfiguration config = new ManifestConfiguration(cl, manifestPath, source.getGuid(),
                                                                             getTargetId(), false, softDeleteOfFiles,
                                                                             ".", blockArchiveDataFileSize);
                    manager = ManifestManager.getInstance(config);
                }
                else {
                    log.warning(msg("Related source doesn't have a manifestPath! " + this));
                }
                log.fine(msg("Created related manager manager - " + this));
            }
            return manager;
        }

        public void closeManager() {
            // Releases the manager only if one was created.
            if (manager != null) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine(msg("Closing related manifest manager - " + this));
                }
                manager.release();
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

    public class PruneFileHistoriesWork extends ABackupWork {

        public PruneFileHistoriesWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            // Returns the smallest int value, as opposed to 150 for MigrateManifestWork.
            return Integer.MIN_VALUE;
        }

        @Override
        public void performWork() {
            ManifestManager mgr = BackupSource.this.getManifestMgr();
            Manifest manifest = mgr.openManifest();
            if (manifest != null) {
                try {
                    // Pruning is skipped while a reduce is in progress, so the two jobs do not
                    // both work on the same file manifest.
                    if (mgr.getProperties().isReducing()) {
                        BackupSource.log.warning("ALREADY REDUCING! Skipping FMF Pruning! " + BackupSource.this);
                    }
                    else {
                        // Publishes maintenance stats as running in STEP_3_COMPACT_FILES before
                        // compacting and as OFF afterwards, so the client sees progress through
                        // setArchiveMaintenanceStats.
                        ArchiveMaintenanceStats stats = new ArchiveMaintenanceStats(BackupSource.this.getSourceId(),
                                                                                    BackupSource.this.getTargetId());
                        stats.setRunning(true);
                        stats.setReduceState(BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES);
                        BackupSource.this.setArchiveMaintenanceStats(stats);

                        FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
                        FileManifest fmf = manifest.getFileManifest();
                        final Throttler.ThrottlerInstance ti = BackupSource.this.getThrottlerInstance();
                        // The progress control does nothing on increment and defers each check to
                        // this entity's throttler instance, which paces the compaction.
                        ProgressControl c = new ProgressControl() {

                            @Override
                            public void increment() throws ControlException {
                            }

                            @Override
                            public void check() throws ControlException {
                                ti.check();
                            }
                        };
                        fmf.compact(rule, c);

                        stats.setRunning(false);
                        stats.setReduceState(BackupArchiveProperties.ReduceState.OFF);
                        BackupSource.this.setArchiveMaintenanceStats(stats);
                    }
                }
                catch (Throwable e) {
                    // Failures are only logged; the manifest is still closed and unused files
                    // released in the finally block.
                    DebugException d = new DebugException("Exception Pruning FMF! " + e + ", " + BackupSource.this, e);
                    BackupSource.log.log(Level.WARNING, d.getMessage(), d);
                }
                finally {
                    mgr.closeManifest(manifest);
                    mgr.closeFilesIfUnused();
                }
            }
            else {
                BackupSource.log.info("Failed to open the Manifest for Pruning FMF...skipping. " + BackupSource.this);
            }
        }
    }

    public class MigrateManifestWork extends ABackupWork {

        public MigrateManifestWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            // Returns a fixed 150.
            return 150;
        }

        @Override
        public void performWork() {
            // Migration work simply re-runs the initialization check on the backup worker.
            BackupSource.this.checkManifestInitialization();
        }

    } // end MigrateManifestWork

} // BackupSource
