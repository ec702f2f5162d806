/*
 * Manages one remote backup destination over a messaging session: starting and stopping backup,
 * running restores, validating the local manifest against the server's copy, and answering
 * file-version queries. Backup does not go straight to the queue: startBackup sends checksums of
 * the local manifest in a ValidateManifestMessage, and the server's answer arrives in
 * validateManifestResult. A valid answer ends in doneValidating, which starts the backup queue; an
 * invalid one opens the sync handler to sync or replace the manifest. A restore starts with a
 * StartRestoreMessage, after which the server calls fileRestoreStarted once per file and
 * restoreBackupData once per chunk. Queries about this machine's own source are answered from the
 * local manifest, and those about other sources are forwarded to the server. The selection,
 * validation and replacing flags are shared across these paths and are mostly read and changed
 * under the instance monitor.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.manifest.StopScanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.BackupTargetMessageReceiver;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.sync.IBackupServerSyncMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Public methods that change backup, validation or replacing state are synchronized on the
 * instance, while the restore data path, queries and message senders are not, so they can run
 * alongside them.
 */
public class BackupTarget extends BackupEntity {
    private static final Logger log = Logger.getLogger(BackupTarget.class.getName());

    /**
     * Created once in the constructor with this target as its owner and closed in closeEntity; in
     * this class only doneValidating starts it.
     */
    private final BackupQueue backupQueue;
    /**
     * Counts failed validation results in a row that led to a sync. It resets to zero on connect,
     * on a valid result and after a successful clear; a value above 3 forces the local manifest to
     * be replaced.
     */
    private int syncCount;
    /**
     * Set by setRestoreJob and cleared only by clearRestoreJob. Its being non-null is what lets
     * per-file restore callbacks proceed.
     */
    private RestoreJob restoreJob;
    /**
     * Handler for the file whose blocks are still arriving. A file with zero blocks is finished at
     * once and is never stored here.
     */
    private IBackupHandler restoreHandler;
    /**
     * Created lazily in restoreStarted and set back to null in closeRestoreEnv, so each restore
     * gets a fresh environment.
     */
    private BackupHandlerEnv restoreEnv;
    /**
     * Mirrored into the backup stats by setSelectedForBackup, so these two must always be changed
     * through that setter.
     */
    private boolean selectedForBackup;
    private boolean selectedForRestore;
    /**
     * The setter allows this to be true only while the target is used for backup; any other
     * request leaves it false.
     */
    private boolean validationNeeded;
    /**
     * Counts validation rounds: validateManifest(false) restarts it at 1, and each revalidation
     * adds one.
     */
    private int validationCount;
    /**
     * True while the local manifest is being replaced from the server; the setter fires scan
     * events only when the value changes.
     */
    private boolean replacing;
    private final boolean hosted;
    /**
     * Per-source path files for searching other sources, keyed by source id and guarded by the
     * map's own monitor rather than by the instance.
     */
    private final Map<Long, RelatedSourceFiles> relatedSourceFiles = new HashMap<Long, RelatedSourceFiles>();
    /**
     * Its check never throws, so restore handlers given this control are never told to stop
     * through it.
     */
    private final RestoreControl restoreControl = new RestoreControl();
    /**
     * Null means no cache maintenance is known; a non-null value counts as active only while
     * isRunning() is true.
     */
    private ArchiveMaintenanceStats cacheMaintenanceState;

    /**
     * The isTarget and isHosted flags come from the context's target; hosted is fixed for the life
     * of the object.
     */
    BackupTarget(BackupEntityContext context) {
        super(context, context.getTarget().isTarget());
        hosted = context.getTarget().isHosted();
        backupQueue = new BackupQueue(this);
    }

    /**
     * Both cipher getters cast the manager to BackupManager, so they need that concrete manager
     * type.
     */
    public Blowfish448 getCipher448() {
        return ((BackupManager) super.getBackupManager()).getCipher448();
    }

    public Blowfish128 getCipher128() {
        return ((BackupManager) super.getBackupManager()).getCipher128();
    }

    /**
     * Returns the target to a disconnected state. It halts any backup and remote restore first,
     * then clears selection, validation, replacing, and both maintenance states, and closes every
     * open related-paths file while leaving its map entry in place.
     */
    protected synchronized void reset() {
        stop(BackupStopCode.DISCONNECT);
        super.reset();
        setSelectedForBackup(false);
        setSelectedForRestore(false);
        setValidationNeeded(false);
        setReplacing(false);
        closeRelatedBackupFilePaths();
        setCacheMaintenanceStats(null);
        this.setArchiveMaintenanceStats(null);
    }

    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    /**
     * Sends server messages to a BackupTargetMessageReceiver and sync messages to the sync
     * handler, choosing by message interface. The sync counter starts again at zero on every new
     * session.
     */
    @Override
    synchronized void connect(Session session) {
        super.connect(session);
        session.setMessageReceiver(new MessageReceiverProxy(
                new BackupTargetMessageReceiver(this)), IBackupServerMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(super.getSyncHandler()),
                IBackupServerSyncMessage.class);
        syncCount = 0;
    }

    /**
     * The retry files listed here travel with the completed and stopped backup events.
     */
    private Collection<File> getRetries() {
        return backupQueue.getRetryFiles();
    }

    /**
     * Stops backup and restore before closing the queue and restore environment, so nothing is
     * still using them when they are closed.
     */
    @Override
    public void closeEntity() {
        if (finer()) logEnter("closeEntity");
        stop(BackupStopCode.CLOSED);
        backupQueue.close();
        closeRestoreEnv();
        super.closeEntity();
    }

    /**
     * After authorization, a target used for backup is flagged, so its next backup start validates
     * the manifest first.
     */
    @Override
    public void authorize() {
        super.authorize();
        if (super.isUsingForBackup()) {
            setValidationNeeded(true);
        }
    }

    public boolean isHosted() {
        return hosted;
    }

    public synchronized boolean isValidationNeeded() {
        return validationNeeded;
    }

    public synchronized int getValidationCount() {
        return validationCount;
    }

    /**
     * Asking for validation takes effect only while the target is used for backup; otherwise the
     * flag is forced to false. A running backup is stopped with VALIDATION_NEEDED, which clears
     * selectedForBackup, so backup must be restarted through startBackup, and that path validates
     * first.
     */
    public synchronized void setValidationNeeded(boolean validationNeeded) {
        if (validationNeeded) {
            if (isUsingForBackup()) {
                this.validationNeeded = true;
                if (selectedForBackup) {
                    log.fine(msg("Validation is needed...stopping backup"));
                    stopBackup(BackupStopCode.VALIDATION_NEEDED);
                }
            } else {
                this.validationNeeded = false;
            }
        } else {
            this.validationNeeded = false;
        }
    }

    public synchronized boolean isReplacing() {
        return replacing;
    }

    /**
     * Does nothing when the value does not change. Entering replace mode sends StopScanEvent
     * synchronously before the replace goes on. Leaving it sends RescanEvent through plain
     * sendEvent.
     */
    public synchronized void setReplacing(boolean replacing) {
        if (this.replacing != replacing) {
            if (replacing) {
                this.replacing = true;
                sendEventSynchronously(new StopScanEvent(this));
            } else {
                this.replacing = false;
                sendEvent(new RescanEvent(this));
            }
        }
    }

    public synchronized boolean isCacheBeingMaintained() {
        // Stats that exist but report not running count as not being maintained.
        return cacheMaintenanceState != null && cacheMaintenanceState.isRunning();
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceState;
    }

    /**
     * Not synchronized. It stores the value, copies it into the stats, and fires both a
     * maintenance event and a stats-changed event; null is how callers clear it.
     */
    public void setCacheMaintenanceStats(ArchiveMaintenanceStats stats) {
        this.cacheMaintenanceState = stats;
        getStats().setCacheMaintenanceStats(stats);
        sendEvent(new CacheMaintenanceEvent(this, stats));
        sendStatsChangedEvent();
    }

    @Override
    public synchronized void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        if (stats != null && !stats.isRunning() && stats.isReduceStateChanged()) {
            log.info("Archive maintenance completed, validation needed. " + this);
            setValidationNeeded(true);
        }
        super.setArchiveMaintenanceStats(stats);
    }

    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        if (isUsingForBackup() && !usingForBackup) {
            log.fine(msg("No longer using target for backup...stopping backup (if any)"));
            stopBackup(BackupStopCode.NOT_USING);

            log.fine(msg("No longer using so clear file todos."));
            clearFileTodos();
        } else if (!isUsingForBackup() && usingForBackup) {
            log.fine(msg("Start using target for backup...clearing cache and flagging for validation needed"));
            getManifestMgr().clear();
        }
        final boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        if (changed) {
            final BackupStats stats = getStats();
            // A real change of use clears any scheduled resume time in the stats.
            stats.setResumeTime(0);
            if (usingForBackup) {
                setValidationNeeded(true);
            }
        }
        return changed;
    }

    /**
     * Keeps the field and the stats flag in step; every change of selectedForBackup goes through
     * here.
     */
    private synchronized void setSelectedForBackup(boolean selected) {
        this.selectedForBackup = selected;
        getStats().setSelectedForBackup(selected);
    }

    private synchronized void setSelectedForRestore(boolean selected) {
        this.selectedForRestore = selected;
        getRemoteRestoreStats().setSelectedForRestore(selected);
    }

    /**
     * True if either a backup or a restore is selected.
     */
    public synchronized boolean isSelected() {
        return selectedForBackup || selectedForRestore;
    }

    public synchronized boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public synchronized boolean isSelectedForRestore() {
        return selectedForRestore;
    }

    /**
     * Stops the backup and then the restore, with the restore not marked as canceled.
     */
    public synchronized void stop(BackupStopCode stopReasonCode) {
        stopBackup(stopReasonCode);
        stopRestore(false);
    }

    /**
     * Does nothing if backup is already selected. Otherwise it checks the permission that matches
     * the target type (hosted or peer) and gives up quietly at finer level if it is missing. It
     * then stops any restore so backup and restore are not both selected. The queue is not started
     * here: selection plus validation leads to doneValidating, which starts the queue once the
     * server confirms the manifest.
     */
    public synchronized void startBackup() {
        if (finer()) logEnter("startBackup", "selectedForBackup=" + selectedForBackup);
        if (selectedForBackup == false) {
            ILicense lic = getBackupManager().getLicense();
            if (isHosted()) {
                if (!lic.isAuthorized("admin.backup.source.hosted")) {
                    log.finer(msg("DENIED! Unable to start backup to CPC.  No permission: admin.backup.source.hosted"));
                    return;
                }
            } else {
                if (!lic.isAuthorized("admin.backup.source.peer")) {
                    log.finer(msg("DENIED! Unable to start backup to target.  No permission: admin.backup.source.peer"));
                    return;
                }
            }
            stopRestore(false);
            if (isBackupReady()) {
                setSelectedForBackup(true);
                log.fine(msg("startBackup"));
                // If a validation is already in flight, the selection set above is enough, because
                // doneValidating checks selectedForBackup when that validation ends.
                if (!isValidating()) {
                    validateManifest();
                } else {
                    log.fine(msg("BackupTarget already validating."));
                }
            } else {
                log.warning(msg("BackupTarget's remote side is NOT ready for backup!"));
            }
        } else {
            if (finer()) log.finer(msg("BackupTarget backup already started."));
        }
    }

    /**
     * Safe to call repeatedly; when nothing is selected it only logs. Otherwise it stops the queue
     * with the reason and then clears the selection.
     */
    public synchronized void stopBackup(BackupStopCode stopReasonCode) {
        if (finer())
            logEnter("stopBackup", "selectedForBackup=" + selectedForBackup + ", stopReasonCode=" + stopReasonCode);
        if (selectedForBackup) {
            log.fine(msg("stopBackup: stopReasonCode=" + stopReasonCode));
            backupQueue.stopBackup(stopReasonCode);
            setSelectedForBackup(false);
            sendStatsChangedEvent();
        } else {
            if (finer()) log.finer(msg("BackupTarget already stopped."));
        }
    }

    @Override
    public synchronized void backupStarted() {
        super.backupStarted();
        sendBackupUsageStats(false, true);
    }

    @Override
    public synchronized void backupStopped(BackupStopCode stopReasonCode) {
        super.backupStopped(stopReasonCode);
        sendBackupUsageStats(true, true);
        sendEvent(new BackupStoppedEvent(this, stopReasonCode, getRetries()));
    }

    @Override
    public synchronized void backupCompleted() {
        super.backupCompleted();
        final BackupStats stats = getStats();
        // The next scheduled time is kept in the stats and also stored in the client properties.
        // getPropertiesWithoutInitializing returning null means the properties are not set up, so
        // the store is skipped. A failure here is logged at fine level and does not stop the
        // completion event.
        long next = ((BackupManager) getBackupManager()).getNextBackupTimestamp();
        log.info(msg("Backup completed. - next time for backup: " + new Date(next)));
        stats.setNextBackupTimestamp(next);
        try {
            BackupClientProperties props = (BackupClientProperties) getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setNextBackupTimestamp(next).store();
            }
        } catch (Throwable e) {
            log.fine(msg("Exception setting next backup timestamp. " + e));
        }
        sendBackupUsageStats(true, true);
        sendEvent(new BackupCompletedEvent(this, getRetries()));
    }

    @Override
    public synchronized void backupReady(BackupNotReadyCode notReadyCode) {
        super.backupReady(notReadyCode);
        if (notReadyCode == BackupNotReadyCode.CAPACITY_REDUCED) {
            setValidationNeeded(true);
        }
        setOutOfSpace(null);
        sendEvent(new BackupReadyEvent(this));
    }

    @Override
    public synchronized void backupNotReady(BackupNotReadyCode notReadyCode) {
        super.backupNotReady(notReadyCode);
        stop(BackupStopCode.TARGET_NOT_READY);
        sendEvent(new BackupNotReadyEvent(this, notReadyCode));
        if (notReadyCode == BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED) {
            try {
                log.info(msg("backupNotReady(): MANIFEST_MIGRATION_NEEDED, sending migrate message..."));
                sendMessage(new MigrateManifestMessage());
            } catch (Throwable e) {
                logAndClose("Exception sending migrate manifest message!", e);
            }
        }
    }

    /**
     * Starts a fresh validation, so validationCount becomes 1.
     */
    public void validateManifest() {
        validateManifest(false);
    }

    /**
     * Not synchronized itself; the callers that matter hold the monitor. If a validation is
     * already running, this only clears the needed flag. It also skips when the queue is running
     * or the manifest cannot be opened.
     */
    private void validateManifest(boolean revalidate) {
        if (!isValidating()) {
            if (backupQueue.isRunning()) {
                log.warning(msg("BackupQueue during validate manifest!"));
                return;
            }
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest == null) {
                log.warning(msg("Manifest is not initialized during validate manifest!"));
                return;
            }
            // The validating flag is set before the needed flag is cleared and the time is
            // recorded, so a concurrent isAvailable never sees a target that is neither validating
            // nor in need of validation. For example, a fresh call sets the count to 0 and then 1,
            // and a revalidation from 2 makes it 3.
            setValidating(true);
            setValidationNeeded(false);
            setValidateTime();
            if (!revalidate) validationCount = 0;
            validationCount++;
            try {
                // A target not used for backup finishes at once through doneValidating without
                // contacting the server.
                if (!isUsingForBackup()) {
                    log.fine(msg("SYNC:: Not using so skip validation."));
                    doneValidating();
                    return;
                }
                sendEvent(new ManifestValidationStartedEvent(this));
                // Resets the block manifest's block number before the last block number is read
                // and sent.
                manifest.getBlockManifest().resetBlockNumber();
                long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                MD5Value txChecksum = manifest.getTxLog().getChecksum();
                BackupSourceIdentityProperties sourceProps = getBackupManager().getBackupSourceIdentityProperties();
                MD5Value propertiesChecksum = sourceProps.getChecksum();
                BackupPathsConfig backupPaths = getBackupManager().getConfig().backupPaths;
                // A lastModified of 1 or less is treated as unset and is replaced with the current
                // time, so a real timestamp is sent and stored.
                if (((Long) backupPaths.lastModified.getValue()) <= 1) {
                    log.info(msg("SYNC:: Initializing backup paths last modified to now. lastModified="
                            + backupPaths.lastModified));
                    backupPaths.setLastModifiedToNow();
                }
                long pathsLastModified = (Long) backupPaths.lastModified.getValue();
                log.fine(msg("SYNC:: Validating manifest... txChecksum=" + txChecksum + ", lastBlockNum=" + lastBlockNum
                        + ", propertiesChecksum=" + propertiesChecksum + ", pathsLastModified=" + pathsLastModified
                        + ", syncCount=" + syncCount + ", validationCount=" + validationCount));
                // The server answers this through validateManifestResult. The manifest opened
                // above is always closed in the finally block, even after an exception has been
                // passed to logAndClose.
                sendMessage(new ValidateManifestMessage(txChecksum, lastBlockNum, propertiesChecksum, pathsLastModified));
            } catch (Throwable e) {
                logAndClose("Exception validating manifest!", e);
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            log.finer(msg("Manifest already being validated."));
            setValidationNeeded(false);
        }
    }

    /**
     * The validating flag must be cleared first; otherwise validateManifest would see a validation
     * in progress and only clear the needed flag. Passing true keeps the running validationCount.
     */
    public synchronized void revalidateManifest() {
        setValidating(false);
        validateManifest(true);
    }

    /**
     * Handles the server's verdict on the checksums sent by validateManifest. A cancel clears
     * validating, closes the sync handler and returns without opening the manifest. In every other
     * case the manifest is opened, and the finally block closes it and closes manifest files that
     * are no longer in use.
     */
    public synchronized void validateManifestResult(boolean txValid, boolean bmfValid, boolean propsValid,
                                                    boolean pathsValid, long serverLastBlockNum,
                                                    long syncTimestamp, boolean replace, boolean cancelValidating) {
        if (cancelValidating) {
            log.info(msg("SYNC:: ...cancel validating. syncCount=" + syncCount + ", validationCount="
                    + validationCount));
            setValidating(false);
            getSyncHandler().close();
            sendStatsChangedEvent();
            return;
        }

        Manifest manifest = getManifestMgr().openManifest();
        try {
            setValidateTime();
            // Any part failing, or the server asking for replacement, counts as a failed round:
            // syncCount goes up and the sync handler is opened with the validity flags, the sync
            // timestamp and the server's last block number.
            if (replace || !txValid || !bmfValid || !propsValid || !pathsValid) {
                syncCount++;
                log.info(msg("SYNC:: Manifest validation failed. txValid=" + txValid + ", bmfValid=" + bmfValid
                        + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", replace=" + replace
                        + "; Synchronizing... syncCount="
                        + syncCount + ", validationCount=" + validationCount));
                SyncHandler syncHandler = getSyncHandler();
                syncHandler.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
                syncHandler.setServerLastBlockNum(serverLastBlockNum);

                if (replace == false) {
                    // Forces replacement after too many failures: the fourth failed result in a
                    // row (syncCount 4 > 3) zeroes the FMF entry and BMF record resume points and
                    // switches to replace.
                    if (syncCount > 3) {
                        log.warning(msg("SYNC:: ERROR!! Replacing local manifest files with remote! Clearing FMF & BMF resume points"));
                        BackupClientProperties props = (BackupClientProperties) getManifestMgr().getProperties();
                        props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                        replace = true;
                    } else {
                        // An invalid tx log that is also empty locally (zero records) has nothing
                        // worth syncing, so it is replaced from the server instead.
                        if (!txValid && manifest.getTxLog().getNumRecords() == 0L) {
                            log.warning(msg("SYNC:: Replacing empty local target manifest files with remote server files!!"));
                            replace = true;
                        }
                    }
                } else {
                    log.warning(msg("SYNC:: Remote server told us to replace our local manifest files!!"));
                }
                // Replacing drops the cache maintenance state and enters replace mode, which stops
                // scanning, before the sync handler replaces the manifest; otherwise the handler
                // syncs it. validating stays true on both paths.
                if (replace) {
                    setCacheMaintenanceStats(null);
                    setReplacing(true);
                    syncHandler.replaceManifest(false);
                } else {
                    syncHandler.syncManifest();
                }
            } else {
                // A fully valid result resets the stats and the sync counter, marks the manifest
                // validated at the server's timestamp, and finishes through doneValidating.
                log.info(msg("SYNC:: ...manifest is valid. syncCount=" + syncCount + ", validationCount="
                        + validationCount));
                getManifestMgr().initStats();
                syncCount = 0;
                manifest.manifestValidated(syncTimestamp);
                doneValidating();
            }
        } catch (Throwable e) {
            logAndClose("SYNC:: Exception handling validate manifest result!", e);
        } finally {
            getManifestMgr().closeManifest(manifest);
            getManifestMgr().closeFilesIfUnused();
        }
    }

    /**
     * Ends a validation round: it clears validating, closes the sync handler, announces completion
     * and leaves replace mode, which fires RescanEvent if a replace was under way. If backup is
     * still selected, it restores the keep-block state from the archive properties (the saved
     * state while reducing, 0 otherwise) and then starts the backup queue.
     */
    private void doneValidating() throws Exception {
        setValidating(false);
        log.fine(msg("SYNC:: ...done validating. " + (replacing ? "*REPLACE* " : "") + "syncCount=" + syncCount
                + ", validationCount=" + validationCount));
        getSyncHandler().close();
        sendEvent(new ManifestValidationDoneEvent(this));
        setReplacing(false);

        if (selectedForBackup) {
            //check if was reducing. if so turn on reducing and continue
            BackupArchiveProperties props = getManifestMgr().getProperties();
            if (props.isReducing()) {
                byte keepBlockState = props.getKeepBlockState();
                setKeepBlockState(keepBlockState, "doneValidating(): reducing");
                log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
            } else {
                setKeepBlockState((byte) 0, "doneValidating(): not reducing");
            }
            backupQueue.startBackup();
        }
        sendStatsChangedEvent();
    }

    /**
     * Not synchronized. It stops backup, clears the local tx log and, with includeBMF set, the
     * block manifest too, then starts a fresh validation. With the tx log now empty, a failed tx
     * check takes the replace-from-server branch in validateManifestResult. A failure while
     * clearing is only logged, and validation still runs.
     */
    public void replaceManifest(boolean includeBMF) {
        log.info(msg("REPLACE MANIFEST CALLED! - includeBMF=" + includeBMF));
        stopBackup(BackupStopCode.VALIDATION_NEEDED);
        setCacheMaintenanceStats(null);
        Manifest manifest = getManifestMgr().openManifest();
        try {
            manifest.getTxLog().clear();
            if (includeBMF) {
                manifest.getBlockManifest().clear();
            }
        } catch (Exception e) {
            DebugException d = new DebugException("replaceManifest(): Exception clearing tx log! " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        } finally {
            getManifestMgr().closeManifest(manifest);
        }
        validateManifest();
    }

    /**
     * Only sends the request; the outcome arrives in clearManifestResult.
     */
    public void clearManifest() {
        try {
            log.info(msg("Sending CLEAR MANIFEST!!!"));
            sendMessage(new ClearManifestMessage());
        } catch (Throwable e) {
            logAndClose("Exception sending clear manifest!", e);
        }
    }

    /**
     * Success clears the local manifest, resets the sync counter and stats, and asks for a rescan.
     * Failure fires a validation-failed event and closes the session.
     */
    public synchronized void clearManifestResult(boolean ok) {
        if (ok) {
            log.warning(msg("CLEARING MANIFEST!!! "));
            getManifestMgr().clear();
            syncCount = 0;
            getManifestMgr().initStats();
            sendEvent(new RescanEvent(this));
        }
        if (!ok) {
            sendEvent(new ManifestValidationFailedEvent(this));
            log.severe(msg("Problem clearing remote manifest! Disconnecting..."));
            super.closeSession();
        }
    }

    /**
     * Decrypts the secure entry with the 128-bit cipher to get the source file and queues it for
     * retry in the paths manager. With any manager other than BackupManager nothing happens.
     */
    public void addForRetry(SecureBackupFile sbf) {
        final TargetBackupManager backupManager = getBackupManager();
        if (backupManager instanceof BackupManager) {
            BackupManager bm = (BackupManager) backupManager;
            BackupFile backupFile = sbf.toBackupFile(getCipher128());
            log.fine(msg("...added for retry - " + backupFile));
            bm.getBackupPathsManager().addRetry(backupFile.getSourceFile());
        }
    }

    /**
     * Only sends the request; failures to send go to logAndClose.
     */
    public void maintainArchive() {
        try {
            log.info(msg("Sending MaintainArchive."));
            sendMessage(new MaintainArchiveMessage());
        } catch (Throwable e) {
            logAndClose("Exception sending maintain archive!", e);
        }
    }

    public boolean isRestoreJob() {
        return restoreJob != null;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    /**
     * Expects no job to be present, but this is checked only when assertions are enabled. The job
     * stays until restoreStopped clears it.
     */
    public void setRestoreJob(RestoreJob job) {
        assert (restoreJob == null);
        this.restoreJob = job;
    }

    /**
     * Clears the selection through its setter so the remote restore stats stay in step.
     */
    private void clearRestoreJob() {
        setSelectedForRestore(false);
        this.restoreJob = null;
    }

    /**
     * Needs a job and no restore already selected. A hosted target without the hosted permission
     * has its job dropped. Backup is always stopped before the readiness check, so a not-ready
     * target ends up with backup stopped and the job kept but not selected.
     */
    public synchronized void startRestore() {
        if (finer()) logEnter("startRestore", "selectedForRestore=" + selectedForRestore + ", restoreJob=" + restoreJob);
        if (restoreJob != null) {
            if (selectedForRestore == false) {
                ILicense lic = getBackupManager().getLicense();
                if (isHosted() && !lic.isAuthorized("admin.backup.hosted")) {
                    log.finer(msg("DENIED! Unable to restore from CPC. No permission: admin.backup.hosted"));
                    clearRestoreJob();
                    return;
                }
                stopBackup(BackupStopCode.RESTORING);
                if (isBackupReady()) {
                    // A remote restore still running is stopped before the new one is selected and
                    // sent.
                    if (super.isRemoteRestoring()) {
                        stopRestore(false);
                    }
                    assert (restoreJob.isAvailable(null));
                    setSelectedForRestore(true);
                    // The job's restore id goes into the stats before the start message is sent
                    // wrapped as a SecureRestoreJob.
                    getRemoteRestoreStats().setRestoreId(restoreJob.getRestoreId());
                    try {
                        log.info(msg("Sending start restore message - ins=" + restoreJob));
                        sendMessage(new StartRestoreMessage(new SecureRestoreJob(restoreJob)));
                    } catch (Throwable e) {
                        logAndClose("Exception starting remote restore!", e);
                    }
                } else {
                    log.info(msg("Start restore requested and server's backup is NOT ready."));
                }
            } else {
                log.info(msg("BackupTarget restore already started."));
            }
        } else {
            log.info(msg("BackupTarget MISSING restore instructions when trying to start restore!"));
        }
    }

    /**
     * Not synchronized on its own; stop() calls it with the monitor held. It acts only when a
     * restore is selected and the remote side is still restoring. A disconnected target skips the
     * stop message and the wait, but restoreStopped(false) still runs and clears the job.
     */
    public void stopRestore(boolean canceled) {
        logEnter("stopRestore", "selectedForRestore=" + selectedForRestore);
        if (isSelectedForRestore()) {
            if (super.isRemoteRestoring()) {
                restoreJob.setCanceled(canceled);
                if (super.isConnected()) {
                    try {
                        sendMessage(new StopRestoreMessage());
                        waitForRestoreToStop();
                    } catch (Throwable e) {
                        logAndClose("Exception stopping remote restore!", e);
                    }
                }
                restoreStopped(false);
            } else {
                log.finer(msg("Stop restore requested but NOT restoring."));
            }
        }
    }

    /**
     * Polls every 100 ms until the remote side stops or 2000 ms pass, so the caller is held for at
     * most about two seconds. waited is updated only while restoring is still true, so an
     * immediate stop logs waited=0.
     */
    private void waitForRestoreToStop() {
        long waitTime = 2000;
        long start = System.currentTimeMillis();
        long waited = 0;
        while (isRemoteRestoring() && ((waited = System.currentTimeMillis() - start) < waitTime)) {
            ThreadUtils.delay(100);
        }
        if (finer()) log.finer("... stopping restore, waited=" + waited);
    }

    /**
     * Called once per restored file. It decrypts the version, sets the current file and its source
     * length in the restore stats, and builds the handler chosen by handlerId with the shared
     * restore environment and control.
     */
    public void fileRestoreStarted(SecureFileVersion secureFileVersion, short handlerId, int numBlocks,
                                   RestoreMetadata restoreMetadata) {
        super.fileRestoreStarted(secureFileVersion);
        if (finer()) {
            logEnter("startRestoreBackupFile", "fileEntryVersion=" + secureFileVersion + ", handlerId=" + handlerId
                    + ", numBlocks=" + numBlocks + ", restoreMetadata=" + restoreMetadata);
        }
        if (restoreJob != null) {
            FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128());
            long numSourceBytes = fileVersion.getVersion().getSourceLength();
            getRemoteRestoreStats().setCurrentFile(fileVersion.getBackupFile().getSourceFile(), numSourceBytes);
            try {
                IBackupHandler handler = BackupHandlerFactory.getHandlerInstanceById(handlerId);
                handler.init(restoreEnv, restoreControl, secureFileVersion);
                handler.initRestoreFile(fileVersion, restoreJob, numBlocks, restoreMetadata);
                // A file with blocks keeps its handler so that later restoreBackupData calls reach
                // it. A file with zero blocks is finished here with a null chunk.
                if (numBlocks > 0) {
                    if (finer()) {
                        log.finer(getTargetId() + ": Start receiving restore data for "
                                + handler.getRestoreOutputFile());
                    }
                    restoreHandler = handler;
                } else {
                    if (finer()) {
                        log.finer(getTargetId() + ": No blocks.  Finish restore for " + handler.getRestoreOutputFile());
                    }
                    handler.restoreBackupData(null);
                }
            } catch (Throwable e) {
                // Any failure while setting up the handler is recorded as a failed file with an
                // unknown problem.
                log.log(Level.WARNING, msg("Exception restoring file - fileVersion=" + fileVersion + ", e=" + e), e);
                fileRestoreFailed(secureFileVersion);
            }
        } else {
            log.fine(msg("Restore instructions have been cleared...skipping - fileEntryVersion="
                    + secureFileVersion));
        }
    }

    public void fileRestoreFailed(SecureFileVersion secureFileVersion) {
        fileRestoreFailed(secureFileVersion, null);
    }

    @Override
    public void fileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) {
        super.fileRestoreFailed(secureFileVersion, result);
        FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128());
        if (result == null) {
            result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
            result.setProblemUnknown();
        }
        if (getRemoteRestoreStats().addProblemResult(result)) {
            sendEvent(new FileRestoreFailedEvent(this, fileVersion));
        }
    }

    /**
     * Receives one chunk for the current file. The handler returns null while more data is
     * expected; a non-null result means the file is finished, so the handler is closed and the
     * file is reported done or failed by the result's ok flag. Chunks are dropped with a warning
     * when there is no job or no handler.
     */
    public void restoreBackupData(BackupData backupData) {
        if (finer()) {
            logEnter("restoreBackupData", "backupData=" + backupData);
        }
        if (restoreJob != null) {
            if (restoreHandler != null) {
                super.restoreBackupData(backupData);
                RestoreResult result = restoreHandler.restoreBackupData(backupData);
                if (result != null) {
                    restoreHandler.close();
                    if (finer()) {
                        log.finer(getTargetId() + ": Restore done for " + restoreHandler.getRestoreOutputFile());
                    }

                    if (result.isOk()) {
                        fileRestoreDone(restoreHandler.getSecureFileVersion());
                    } else {
                        fileRestoreFailed(restoreHandler.getSecureFileVersion(), result);
                    }
                }
            } else {
                log.warning(msg("BACKUP DATA IGNORED! Restore BackupHandler is null!! backupData=" + backupData));
            }
        } else {
            log.warning(msg("BACKUP DATA IGNORED! RestoreJob is null! backupData=" + backupData));
        }

    }

    /**
     * Creates the handler environment once per restore; closeRestoreEnv sets it back to null so
     * the next restore gets a new one.
     */
    public synchronized void restoreStarted() {
        if (finer()) logEnter(msg("restoreStarted"));
        if (restoreEnv == null) {
            restoreEnv = new BackupHandlerEnv(this, getManifestMgr());
        }
        super.restoreStarted(restoreJob);
    }

    /**
     * Does nothing without a job, so repeated stops are harmless. It records completion on the
     * job, reports the stop, closes the environment and handler, and drops the job and the
     * selection.
     */
    public synchronized void restoreStopped(boolean completed) {
        if (restoreJob != null) {
            if (finer()) logEnter(msg("restoreStopped"));
            restoreJob.setCompleted(completed);
            super.restoreStopped(restoreJob);
            closeRestoreEnv();
            clearRestoreJob();
        }
    }

    public synchronized void restoreNotReady() {
        logEnter(msg("restoreNotReady"));
        // Schedules the job to resume one hour later (1000 * 60 * 60 = 3,600,000 ms) and stops it
        // as not completed.
        restoreJob.setResumeTime(System.currentTimeMillis() + (1000 * 60 * 60)); // 1 hour
        restoreStopped(false);
    }

    /**
     * Copies the running byte and file totals from the restore stats into the job, announces the
     * file, closes its handler and records its file id on the job. It is skipped once the job has
     * been cleared.
     */
    public void fileRestoreDone(SecureFileVersion secureFileVersion) {
        if (restoreJob != null && getRemoteRestoreStats() != null) {
            super.fileRestoreDone(secureFileVersion);
            restoreJob.setNumBytesRestored(getRemoteRestoreStats().getNumBytesRestored());
            restoreJob.setNumFilesRestored(getRemoteRestoreStats().getNumFilesRestored());
            FileVersion fileVersion = secureFileVersion.toFileVersion(getCipher128());
            sendEvent(new FileRestoreDoneEvent(this, fileVersion));
            closeRestoreHandler();
            restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        } else {
            log.fine(msg("The restore instructions have been cleared...skipping - " + secureFileVersion));
        }
    }

    /**
     * A source id of 0 is treated the same as this machine's own source.
     */
    private boolean isSelf(long sourceId) {
        return (sourceId == 0L || sourceId == getSourceId());
    }

    /**
     * Answers from the local manifest with an event for this machine's source; for other sources
     * it sends a request, and the answer arrives later through the message receiver.
     */
    public void getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer())
            logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        if (isSelf(backupQueryData.getSourceId())) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                SecureFileVersionSet set = manifest.getChildrenFileVersions(backupQueryData.getFileId(), backupQueryData
                        .getTimestamp(), backupQueryData.isIncludeDeleted());
                FileVersionSet fileVersionSet = set.toFileVersionSet(getCipher128());
                sendEvent(new ChildrenFileVersionsEvent(this, backupQueryData, fileVersionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                sendMessage(new GetChildrenFileVersionsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get children file versions!", e);
            }
        }
    }

    /**
     * Same local or remote split as the other queries; locally it returns every version of the one
     * file id.
     */
    public void getAllVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer())
            logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        if (isSelf(backupQueryData.getSourceId())) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                VersionSet versionSet = manifest.getVersionSet(backupQueryData.getFileId());
                sendEvent(new AllVersionsEvent(this, backupQueryData, versionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                sendMessage(new GetAllVersionsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get all versions!", e);
            }
        }
    }

    /**
     * For this machine's source it searches the local manifest and throws IOException if the
     * manifest cannot be opened. For another source it stores the criteria on that source's cached
     * paths entry and then either searches a current path file or rebuilds it first. Only the
     * latest criteria per source are kept, so a newer search made during a rebuild replaces the
     * earlier one.
     */
    public void searchFileVersions(BackupQueryData backupQueryData, String searchRegex) throws IOException {
        if (finer())
            logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex
                    + ", backupQueryData=" + backupQueryData);
        final long sourceId = backupQueryData.getSourceId();
        if (isSelf(sourceId)) {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest == null) {
                throw new IOException(msg("Failed to open the manifest for searchFileVersions"));
            }
            try {
                FileVersionSet fileVersionSet = manifest.searchForFileVersions(searchRegex, backupQueryData
                        .getTimestamp(), backupQueryData.isIncludeDeleted(), this.getCipher128());
                sendEvent(new SearchFileVersionsEvent(this, backupQueryData, fileVersionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
                relatedFiles.setCritiera(backupQueryData, searchRegex);
                SecureBackupFilePaths relatedPaths = relatedFiles.getPaths();
                if (relatedPaths.isCurrent()) {
                    searchRelatedSourceFiles(relatedFiles);
                } else {
                    rebuildRelatedSourceFiles(relatedFiles);
                }
            } catch (Throwable e) {
                logAndClose("Exception in search file versions!", e);
            }
        }
    }

    /**
     * Does nothing until criteria have been set. It matches the regex against the decrypted source
     * paths to collect file ids, then asks the server for those versions. With no match it sends
     * an empty result without contacting the server.
     */
    private void searchRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {
        BackupQueryData backupQueryData = relatedFiles.getBackupQueryData();
        String searchRegex = relatedFiles.getSearchRegex();
        if (backupQueryData != null && searchRegex != null) {
            SecureBackupFilePaths paths = relatedFiles.getPaths();
            try {
                paths.open();
                Collection<FileId> fileIds = paths.getFileIdsBySourcePath(searchRegex, true, getCipher128());
                if (fileIds.size() > 0) {
                    sendMessage(new SearchFileVersionsMessage(backupQueryData, fileIds));
                } else {
                    sendEvent(new SearchFileVersionsEvent(this, backupQueryData, new FileVersionSet()));
                }
            } finally {
                paths.close();
            }
        }
    }

    /**
     * Empties the local path file and asks the server for that source's paths; these arrive in
     * batches through buildRelatedPathsFile, which runs the pending search when the last batch is
     * in.
     */
    private void rebuildRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {
        long sourceId = relatedFiles.getSourceId();
        SecureBackupFilePaths paths = relatedFiles.getPaths();
        try {
            paths.open();
            paths.clear();
            sendMessage(new GetRelatedPathsMessage(sourceId));
        } finally {
            paths.close();
        }
    }

    /**
     * Same split as the other queries; locally it reads the contents at the requested time, with
     * deleted entries included if asked.
     */
    public void getFileContents(BackupQueryData backupQueryData) throws IOException {
        if (finer())
            logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        if (isSelf(backupQueryData.getSourceId())) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                FileContents fileContents = manifest.getFileContents(backupQueryData.getFileId(), backupQueryData
                        .getTimestamp(), backupQueryData.isIncludeDeleted());
                sendEvent(new FileContentsEvent(this, backupQueryData, fileContents));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                sendMessage(new GetFileContentsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get file contents!", e);
            }
        }
    }

    public synchronized void copyFileTodoSet(FileTodoSet anotherFileTodoSet) throws IOException {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.copyFileTodoSet(anotherFileTodoSet);
        sendStatsChangedEvent();
    }

    public synchronized void clearFileTodos() {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.clearFileTodos();
        sendStatsChangedEvent();
    }

    /**
     * Only a change to a non-null state stops backup. Clearing it (null) does not restart backup;
     * performPeriodicCheck and backupReady handle the recovery.
     */
    public boolean setOutOfSpace(OutOfSpaceStats stats) {
        boolean changed = super.setOutOfSpace(stats);
        if (changed && stats != null) {
            stopBackup(BackupStopCode.TARGET_OUT_OF_SPACE);
        }
        return changed;
    }

    /**
     * Sent only while a session exists and the target is authorized. Hosted targets always pass
     * false for the authority flag in the event. Failures are logged at finer level only.
     */
    public void sendBackupUsageStats(boolean sendToAuthority, boolean backupActivity) {
        try {
            if (getSession() != null && isAuthorized()) {
                BackupUsageStats usageStats = getStats().getBackupUsageStats(backupActivity);
                sendMessage(new BackupUsageStatsMessage(usageStats));
                if (sendToAuthority && isHosted()) {
                    sendToAuthority = false;
                }
                sendEvent(new BackupUsageStatsEvent(this, usageStats, sendToAuthority));
            }
        } catch (Throwable e) {
            log.finer(msg("Problem sending backup usage stats...e=" + e));
        }
    }

    /**
     * Stores the remote manifest size in the stats and, when the client properties exist, persists
     * it there too.
     */
    public void setRemoteBackupStats(BackupStats remoteStats) {
        if (fine()) log.fine("REMOTE TARGET STATS:: " + remoteStats);

        long remoteManifestSize = remoteStats.getManifestSize();
        getStats().setRemoteManifestSize(remoteManifestSize);

        BackupClientProperties props = (BackupClientProperties) getManifestMgr().getPropertiesWithoutInitializing();
        if (props != null) {
            props.setRemoteManifestSize(remoteManifestSize).store();
        }
        sendStatsChangedEvent();
    }

    // --------------------------------------------------------------

    private void closeRestoreHandler() {
        // Leaves the field set, so restoreHandler still refers to the last handler after it has
        // been closed.
        if (restoreHandler != null) {
            restoreHandler.close();
        }
    }

    /**
     * Closes the environment and drops it so restoreStarted makes a new one, then closes the
     * current handler.
     */
    private void closeRestoreEnv() {
        if (restoreEnv != null) {
            restoreEnv.close();
            restoreEnv = null;
        }
        closeRestoreHandler();
    }

    /**
     * Runs periodic upkeep. After an hour out of space, the state is cleared, validation is
     * flagged and the manager is woken. For example, a target that ran out of space 61 minutes ago
     * (3,660,000 ms ≥ 3,600,000) is retried.
     */
    public void performPeriodicCheck() {
        final BackupStats stats = getStats();
        if (stats.isOutOfSpace()) {
            long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
            if (duration >= (1000 * 60 * 60)) { // 1 hour
                setOutOfSpace(null);
                setValidationNeeded(true);
                ((BackupManager) getBackupManager()).wakeup();
            }
        }
        // While connected, it sends a readiness check once the delay for the current state has
        // passed. For example, a ready target last checked 59 minutes ago waits, while one checked
        // 61 minutes ago is checked. A send failure closes the session.
        if (isConnected()) {
            boolean ready = isBackupReady();
            long duration = System.currentTimeMillis() - getReadyCheckTime();
            long delay = getReadyCheckDelay(ready);
            boolean expired = duration > delay;
            if (expired) {
                try {
                    BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
                    log.info(msg("Sending backup readiness check - ready=" + ready + ", notReadyCode=" + notReadyCode
                            + ", duration=" + duration));
                    sendMessage(new BackupReadyCheckMessage(notReadyCode));
                    // The check time is recorded only after a successful send, so a failed send is
                    // tried again on the next period.
                    setReadyCheckTime();
                } catch (MessageException e) {
                    DebugException d = new DebugException(
                            msg("Exception sending backup readiness check! Closing..." + e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                    closeSession();
                }
            }
        }
        super.performPeriodicCheck();
    }

    /**
     * Delay between backup readiness checks. A ready target is checked every hour. A target that is not
     * ready is checked after the watcher's no-activity interval (at most an hour) when real time backup
     * is licensed, otherwise every hour.
     */
    private long getReadyCheckDelay(boolean ready) {
        long delay;
        if (ready) {
            delay = (1000 * 60 * 60); // 1 hour
        } else {
            if (getBackupManager().getLicense().isAuthorized("admin.backup.realtime")) {
                long changedFileDelay = ((Long) getBackupManager().getConfig().watcherNoActivityInterval.getValue()).longValue();
                // For example, a 5-minute watcher interval gives 300,000 ms, while a 2-hour one is
                // capped at 3,600,000 ms.
                delay = Math.min(changedFileDelay, (1000 * 60 * 60));
            } else {
                delay = (1000 * 60 * 60);
            }
        }
        return delay;
    }

    /**
     * Checks run in a fixed order and the first one that fails is the reason given. For example, a
     * connected but unauthorized target appends "    SKIP (not authorized) - target=42" when a
     * builder is given. The #-pattern prints the target id with no grouping separators.
     */
    public boolean isAvailable(StringBuilder b) {
        boolean available = true;
        String reason = null;
        if (!isConnected()) {
            reason = "not connected";
            available = false;
        } else if (!isAuthorized()) {
            reason = "not authorized";
            available = false;
        } else if (!isBackupReady()) {
            // A not-ready target with no recorded code is reported as UNKNOWN.
            BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
            if (notReadyCode != null) {
                reason = notReadyCode.toString();
            } else {
                reason = "UNKNOWN";
            }
            available = false;
        } else if (isCacheBeingMaintained()) {
            reason = "cacheBeingMaintained";
            available = false;
        } else if (isValidating() || isValidationNeeded()) {
            reason = "validating";
            available = false;
        } else if (isRemoteRestoring()) {
            reason = "restoring";
            available = false;
        }
        if (!available && b != null) {
            b.append(MessageFormat.format("    SKIP ({0}) - target={1,number,#}\n", reason, getTargetId()));
        }
        return available;
    }

    public String toString() {
        // Adds this class's flags in single-character form, then the queue, and ends with " ]".
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", hosted=").append(Bool.toChar(hosted));
        sb.append(", replacing=").append(Bool.toChar(replacing));
        sb.append(", selectedForBackup=").append(Bool.toChar(selectedForBackup));
        sb.append(", selectedForRestore=").append(Bool.toChar(selectedForRestore));
        sb.append(", validationNeeded=").append(Bool.toChar(validationNeeded));
        sb.append(", cacheMaintenanceState=").append(cacheMaintenanceState);
        sb.append(", ").append(backupQueue);
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Both helpers log method entry under a fixed class name, tagged with the id pair.
     */
    private void logEnter(String method) {
        log.entering("BackupTarget", method, getIdPair());
    }

    private void logEnter(String method, Object obj) {
        log.entering("BackupTarget", method, getIdPair() + ": " + obj);
    }

    /**
     * Used as the restore handlers' control; with an empty check it never interrupts a restore.
     */
    private class RestoreControl implements Control {
        public void check() throws ControlException {
        }
    }

    // --------------------------------------------------------------
    // related source files

    private RelatedSourceFiles getRelatedSourceFiles(long sourceId) {
        // Looks up or lazily creates the entry for a source under the map's lock, so two threads
        // cannot create two entries for one source. If creation fails, the failure is logged,
        // nothing is cached and null is returned.
        RelatedSourceFiles files;
        synchronized (relatedSourceFiles) {
            Long key = new Long(sourceId);
            RelatedSourceFiles related = relatedSourceFiles.get(key);
            if (related == null) {
                try {
                    related = new RelatedSourceFiles(sourceId);
                    relatedSourceFiles.put(key, related);
                } catch (Exception e) {
                    DebugException d = new DebugException("Exception adding related backup file paths file " + e
                            + ", " + this, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
            files = related;
        }
        return files;
    }

    /**
     * Closes each cached path file but keeps the entries, so a later search reopens the same
     * files.
     */
    private void closeRelatedBackupFilePaths() {
        synchronized (relatedSourceFiles) {
            for (RelatedSourceFiles related : relatedSourceFiles.values()) {
                related.getPaths().close();
            }
        }
    }

    /**
     * Receives one batch of a source's paths and appends it to that source's file. When done is
     * true, it runs the stored search and then stamps the file's created time. Any failure goes to
     * logAndClose.
     */
    public void buildRelatedPathsFile(long sourceId, Collection<SecureBackupFilePaths.BackupFilePathData> data,
                                      boolean done) {
        try {
            RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
            SecureBackupFilePaths paths = relatedFiles.getPaths();
            paths.open();
            for (SecureBackupFilePaths.BackupFilePathData pathData : data) {
                paths.writePathData(pathData);
            }
            if (done) {
                searchRelatedSourceFiles(relatedFiles);
                paths.setCreatedTimestamp(System.currentTimeMillis());
            }
        } catch (Throwable e) {
            logAndClose("Exception in building related paths file / search!", e);
        }
    }

    /**
     * Contains information for the related source files. This is used to track
     * the source paths which are related to the source id for quick lookup.
     */
    private class RelatedSourceFiles {
        /**
         * The id of the other source these paths belong to.
         */
        private final long sourceId;
        /**
         * On-disk path file for that source, kept open only while it is being read or written.
         */
        private final SecureBackupFilePaths paths;
        /**
         * Criteria from the most recent search; both stay null until setCritiera is called.
         */
        private BackupQueryData backupQueryData;
        private String searchRegex;

        /**
         * The file name is a fixed prefix plus the source id (source 7 gives "cpsbfp.7") under the
         * manifest path, and its directories are created if they are missing.
         */
        public RelatedSourceFiles(long sourceId) throws IOException {
            this.sourceId = sourceId;
            String relatedPath = getManifestMgr().getManifestPath("cpsbfp." + sourceId);
            FileUtility.ensurePath(relatedPath);
            paths = new SecureBackupFilePaths(relatedPath);
        }

        public BackupQueryData getBackupQueryData() {
            return backupQueryData;
        }

        public String getSearchRegex() {
            return searchRegex;
        }

        /**
         * Replaces both criteria together, so a search always uses a matching query and regex.
         */
        public void setCritiera(BackupQueryData backupQueryData, String searchRegex) {
            this.backupQueryData = backupQueryData;
            this.searchRegex = searchRegex;
        }

        public long getSourceId() {
            return sourceId;
        }

        public SecureBackupFilePaths getPaths() {
            return paths;
        }
    }
}
