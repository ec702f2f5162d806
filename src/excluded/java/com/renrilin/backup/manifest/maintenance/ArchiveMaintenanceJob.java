package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.BlockArchive;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileManifest.FileManifestEntry;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats.StepStats;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintenance job that does:
 * (1) Verify the block manifest.
 *
 * (2) Process the file manifest entries (STEP_1)
 *  - Verify file histories and their data blocks, removing versions with bad blocks.
 *  - When reducing: remove files no longer selected, deleted files beyond policy and
 *    versions beyond policy, then mark the remaining blocks with the reduce keep state.
 *
 * (3) Remove blocks not marked with the reduce keep state (STEP_2).
 *
 * (4) Compact the file manifest (STEP_3).
 *
 * (5) Compact the block archive (STEP_4).
 *
 * (6) Verify files again if blocks failed checksum during compact (STEP_5).
 */
public class ArchiveMaintenanceJob {

    private static final Logger log = Logger.getLogger(ArchiveMaintenanceJob.class.getName());

    /**
     * 1000 * 60 * 15 = 900,000 ms, fifteen minutes; when reducing and not on a backup target,
     * processFiles commits a VersionReductionPoint once this much time has passed since the
     * previous one.
     */
    private static final long REDUCE_TX_INTERVAL = 1000 * 60 * 15;
    /**
     * Minimum gap between two pushes made by setStatsPeriodically.
     */
    private static final long STATS_SET_INTERVAL = 1000L; //ms
    /**
     * 1000 * 5 - 10 = 4990 ms; setStatsPeriodically marks a push for remote sending only once this
     * long has passed since the last marked push, so remote sends happen at most about every five
     * seconds.
     */
    private static final long REMOTE_STATS_SET_INTERVAL = STATS_SET_INTERVAL * 5L - 10L; //ms

    /**
     * Callbacks the job uses to reach its owner: the manifest manager and key, a sink for stats,
     * reporting of corruption and lack of space, and a retry queue for damaged files.
     */
    public interface IArchiveMaintenceResource {
        /**
         * True switches the job into replay mode: reduction transactions are expected from remote
         * apply calls rather than committed, and failed file checks throw ClearTxLogException
         * instead of being counted.
         */
        boolean isBackupTarget();

        ManifestManager getManifestManager();

        /**
         * A null key stops confirmParent from rebuilding a missing parent locally, and the
         * MissingParent transaction it commits is then flagged keyNeeded.
         */
        byte[] getPrivateKey();

        ArchiveMaintenanceStats getArchiveMaintenanceStats();

        void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

        /**
         * Called by execute only on a backup target whose block manifest cache was cleared because
         * verification removed blocks.
         */
        void validationNeeded();

        /**
         * Called from finishedRun only when the corruption flag in the properties was not already
         * set, so a run of bad results is reported once.
         */
        void corruptionDetected(long tzTimestamp, int numBadFiles, long numBadBlocks);

        /**
         * Compared in hasRoom with the legacy block data file sizes before a legacy archive is
         * migrated.
         */
        long getEstimatedFreeSpace();

        /**
         * Told by hasRoom that there is not enough free space to migrate a legacy block data file.
         */
        boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats);

        /**
         * Called by removeBadVersions, on a backup target only, after a file was truncated or lost
         * versions to bad blocks.
         */
        void addForRetry(SecureBackupFile backupFile);
    }

    private final IArchiveMaintenceResource resource;

    /**
     * Reused from the resource when it already holds one, so the counters shown carry over between
     * jobs; otherwise created fresh for this source and target pair.
     */
    private final ArchiveMaintenanceStats stats;

    /**
     * This and the next three controls forward per-item progress to one step's stats and forward
     * cancellation checks to control.
     */
    private final VerifyBlocksProgressControl verifyBlocksControl = new VerifyBlocksProgressControl();

    private final Step2ProgressControl step2Control = new Step2ProgressControl();

    private final Step3ProgressControl step3Control = new Step3ProgressControl();

    private final Step4ProgressControl step4Control = new Step4ProgressControl();

    /**
     * Wall-clock time after which setStatsPeriodically may push again; it starts at zero, so the
     * first call always pushes.
     */
    private long statsNextTime;

    /**
     * Wall-clock time after which a periodic push is also marked for remote sending; it starts at
     * zero, so the first periodic push is remote.
     */
    private long statsNextRemoteTime;

    private final ManifestManager manifestManager;

    private final boolean isBackupTarget;

    /**
     * Checked once per file entry and by every progress control; a ControlException from it
     * interrupts the run, and execute treats that as a resumable stop.
     */
    private final Control control;

    /**
     * Parents already reported with a MissingParent transaction during this job, so confirmParent
     * commits at most one transaction for each parent per job instance.
     */
    private final Set<FileId> missingParentIds = new HashSet<FileId>();

    /**
     * True only when processFiles reached the end of the file manifest; finishedFiles uses it to
     * reset the resume point, and finishedRun uses it as the completion test when not reducing.
     */
    private boolean completedFiles;

    /**
     * Set by enableReduce, then cleared again in init if the stored reduce state is OFF, so the
     * properties have the final say.
     */
    private boolean reduceEnabled;

    private boolean verifyBlocks = true;

    private boolean checksumBlocks = true;

    /**
     * Fraction passed to CompactBlocksPercentScrapRule when the block archive is compacted; the
     * default is 0.10.
     */
    private double scrapPercentAllowed = 0.10;

    /**
     * Read from the properties only when not on a backup target; a completed file pass clears the
     * stored flag again.
     */
    private boolean verifySourceLength;

    /**
     * Created by init only when not on a backup target and verifyBlocks is on; while it is null,
     * verifyBlocks just collects block numbers and checks nothing.
     */
    private VerifyBlocksProcedure verifyBlocksProcedure;

    /**
     * Time of the last committed reduction point, set in init, so the first point comes one
     * REDUCE_TX_INTERVAL into the pass.
     */
    private long lastReduceTxTimestamp;

    private RetentionPolicy retentionPolicy;

    /**
     * Cache for getSecureComparePath lookups in isSelected; init creates one with capacity 1000 if
     * none was supplied and reduction is on.
     */
    private SizedMap<FileId, String> securePathCache;

    /**
     * Passed to getSecureComparePath and printed when a path lookup fails in isSelected.
     */
    private List<FileId> debuggingFileIds = new ArrayList<FileId>();

    private SecurePathSet pathSet;

    /**
     * Mark value that means kept for the current reduction pass; loaded from the properties in
     * init, written to blocks by reduceAndVerifyBlocks and used to pick survivors in
     * removeReductionBlocks.
     */
    private byte keepBlockState;

    /**
     * Index of the first file manifest entry to process; earlier entries are skipped, and each
     * committed reduction point moves it forward.
     */
    private int startEntryNum;

    /**
     * On a backup target, the entry count taken from the replayed reduction point; processFiles
     * stops after exactly this many entries. Zero means no limit.
     */
    private int numToProcess;

    /**
     * File id of the last entry processed, recorded in committed points and checked against
     * confirmLastFileId on a backup target.
     */
    private FileId lastFileId;

    /**
     * File id the replayed point says its window ended on; a different lastFileId on a backup
     * target raises ClearTxLogException.
     */
    private FileId confirmLastFileId;

    /**
     * Entries processed since the last committed point, removed entries included, so the entry
     * indexes counted on both sides stay aligned.
     */
    private int numInPoint = 0;

    /**
     * This and the next two counters persist reduction results in the properties between runs;
     * runJob and applyReductionPointTx reload them when resuming.
     */
    private int numNotSelected;

    private int numDeleted;

    private int numWithVersionsRemoved;

    /**
     * Files found bad during verification when not on a backup target; saved in the properties,
     * reported by finishedRun, then reset to zero once a run completes.
     */
    private int numBadFiles = 0;

    /**
     * Last remote transaction applied; on a backup target each reduction step throws unless this
     * has the type that step expects.
     */
    private IVersionReductionTransaction remoteTransaction;

    /**
     * True exactly when not on a backup target; passed to truncateBackupFile and removeVersions
     * when files or versions are dropped for bad blocks.
     */
    private final boolean commitBadFiles;


    public ArchiveMaintenanceJob(IArchiveMaintenceResource resource, Control control) {
        this.resource = resource;
        this.manifestManager = resource.getManifestManager();
        ArchiveMaintenanceStats stats = resource.getArchiveMaintenanceStats();
        if (stats == null) {
            stats = new ArchiveMaintenanceStats(this.manifestManager.getSourceId(), this.manifestManager.getTargetId());
        }
        this.stats = stats;
        this.isBackupTarget = resource.isBackupTarget();
        this.control = control;
        // Only the non-target side commits removals caused by bad blocks; a backup target instead
        // queues damaged files for retry.
        this.commitBadFiles = !this.isBackupTarget;
        if (this.commitBadFiles) {
            log.info(msg("commitBadFiles is TRUE"));
        }
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

    public boolean isChecksumBlocks() {
        return checksumBlocks;
    }


    public void setChecksumBlocks(boolean checksumBlocks) {
        this.checksumBlocks = checksumBlocks;
    }


    public double getScrapPercentAllowed() {
        return scrapPercentAllowed;
    }


    public void setScrapPercentAllowed(double scrapPercentAllowed) {
        this.scrapPercentAllowed = scrapPercentAllowed;
    }


    public boolean isVerifyBlocks() {
        return verifyBlocks;
    }


    public void setVerifyBlocks(boolean confirmBlocks) {
        this.verifyBlocks = confirmBlocks;
    }


    public void setSecurePathCache(SizedMap<FileId, String> securePathCache) {
        this.securePathCache = securePathCache;
    }

    /**
     * Enables the version reduction processing.
     */
    public final void enableReduce(RetentionPolicy retentionPolicy, SecurePathSet pathSet) {
        // Records intent only; init still consults the stored reduce state, and any PathSet or
        // RetentionPolicy left null makes init throw once reduction is confirmed.
        reduceEnabled = true;
        this.retentionPolicy = retentionPolicy;
        this.pathSet = pathSet;
    }

    private void init(Manifest manifest, BackupArchiveProperties props) throws IOException {
        // Pushes running=true with the stored reduce state before any step starts, so observers
        // see the job begin even if it stops at once.
        setStats(true);
        if (reduceEnabled) {
            ReduceState reduceState = props.getReduceState();
            reduceEnabled = reduceState != ReduceState.OFF;
            if (reduceEnabled) {
                log.info(msgR("Reduce is enabled - reduceState=" + reduceState));
                // QUEUED on the non-target side means a reduction was requested but not started,
                // so this side picks a fresh keep mark and commits the start; a backup target
                // reaches STEP_1 through applyReductionStartedTx instead.
                if (reduceState == ReduceState.QUEUED && !isBackupTarget) { // started
                    byte keepBlockState = props.getKeepBlockState();
                    // Toggles between 1 and 2: a stored 0 gives 1, 1 gives 2 and 2 gives 1. Since
                    // removeReductionBlocks keeps only blocks bearing the current mark, a new
                    // value stops marks left by the previous pass from counting as kept.
                    if (keepBlockState != 0 && keepBlockState != 2) {
                        keepBlockState = 2; // toggle
                    } else {
                        keepBlockState = 1;
                    }
                    log.info(msgR("Toggled keepBlockState=" + keepBlockState));
                    reductionStarted(manifest, props, keepBlockState);
                }
                // getKeepBlockState() will be set by reductionStarted() in some cases
                keepBlockState = props.getKeepBlockState();
                log.info(msgR("init(): keepBlockState=" + keepBlockState));
                // Any value that BlockRecord does not accept as a keep state stops the job before
                // blocks could be marked or removed with it.
                if (!BlockRecord.isKeepState(keepBlockState)) {
                    throw new DebugRuntimeException(msgR("INVALID keepBlockState=" + keepBlockState));
                }
                if (pathSet == null) {
                    throw new DebugRuntimeException(msgR("PathSet is MISSING!"));
                }
                log.info(msgR("init(): pathSet=" + pathSet));
                if (retentionPolicy == null) {
                    throw new DebugRuntimeException(msgR("RetentionPolicy is MISSING!"));
                }
                log.info(msgR("init(): retentionPolicy=" + retentionPolicy));
                if (securePathCache == null) {
                    securePathCache = new SizedMap<FileId, String>(1000);
                }
                // Counting starts now, so the first reduction point is committed fifteen minutes
                // into the pass.
                lastReduceTxTimestamp = System.currentTimeMillis(); // initialize
            } else {
                log.warning(msgR("Told to reduce but reduce state is OFF! reduceState=" + reduceState));
            }
        }
        if (!isBackupTarget) {
            verifySourceLength = props.isVerifySourceLength();
            if (verifySourceLength) {
                log.info(msg("verifySourceLength is true."));
            }
        }
        // Only the non-target side checks block contents; a backup target verifies histories and
        // block lists only.
        if (!isBackupTarget && verifyBlocks) {
            verifyBlocksProcedure = new VerifyBlocksProcedure(isBackupTarget, manifest, verifySourceLength, control);
        }
    }

    /**
     * Acts only while reduction is enabled and the state is QUEUED. It commits
     * VersionReductionStarted on the source, or on a backup target requires that one was applied,
     * then moves to STEP_1 with the new keep mark.
     */
    private void reductionStarted(Manifest manifest, BackupArchiveProperties props, byte keepBlockState)
        throws IOException {
        if (reduceEnabled && props.getReduceState() == ReduceState.QUEUED) {
            setStats(true);
            if (!isBackupTarget) {
                IVersionReductionTransaction tx = new VersionReductionStarted(System.currentTimeMillis(), keepBlockState);
                log.info(msgR("Committing VR STARTED " + tx));
                manifest.getTxLog().commitTransaction(tx);
            } else {
                if (!(remoteTransaction instanceof VersionReductionStarted)) {
                    throw new DebugRuntimeException(
                        msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionStarted - remoteTransaction=" + remoteTransaction));
                }
            }
            log.info(msgR("Setting to STEP_1, keepBlockState=" + keepBlockState + " & clearing resume point."));
            props.setReduceState(ReduceState.STEP_1_PRUNE_FILES);
            props.setKeepBlockState(keepBlockState);

            // A new pass starts from entry zero with the corruption-reported flag cleared; all
            // four settings are written in one store.
            props.setStartEntryNum(0);
            props.setCorruptionEmailSent(false);
            props.store();
            startEntryNum = 0;
        }
    }

    /**
     * Applies the remote {@link VersionReductionStarted} transaction.
     *
     * @param manifest The Manifest
     * @param started  The started transaction
     * @throws IOException Propogated IO Exception
     */
    public void applyReductionStartedTx(Manifest manifest, VersionReductionStarted started) throws IOException {
        log.info(msgR("Applying VR STARTED - " + started));
        // Saved first, because reductionStarted checks on a backup target that a
        // VersionReductionStarted was applied.
        remoteTransaction = started;
        BackupArchiveProperties props = manifestManager.getProperties();
        ReduceState reduceState = props.getReduceState();
        if (reduceState != ReduceState.OFF) {
            log.warning(msgR("VR STARTED: UNEXPECTED!!! - reduceState=" + reduceState));
        }
        byte keepBlockState = started.getKeepBlockState();
        log.info(msgR("VR STARTED: Setting reduce state to QUEUED. keepBlockState=" + keepBlockState));
        // Forced to QUEUED so reductionStarted will act; if enableReduce was never called,
        // reductionStarted does nothing and the state stays QUEUED. This method does not call
        // execute.
        props.setReduceState(ReduceState.QUEUED).store();
        reductionStarted(manifest, props, keepBlockState);
    }

    /**
     * Applies the remote {@link VersionReductionPoint} transaction.
     *
     * @param point The reduction point transaction
     * @throws IOException Propogated IO Exception
     */
    public void applyReductionPointTx(VersionReductionPoint point) throws IOException {
        log.info(msgR("Applying VR POINT - " + point));
        remoteTransaction = point;
        // Sets the window execute will process: entries from startingEntryNumber, numberOfEntries
        // of them, ending on the point's file id.
        startEntryNum = point.getStartingEntryNumber();
        numToProcess = point.getNumberOfEntries();
        confirmLastFileId = point.getFileId();
        BackupArchiveProperties props = manifestManager.getProperties();
        // A window past entry zero continues an earlier pass, so the removal counters are reloaded
        // to keep accumulating.
        if (startEntryNum > 0) {
            numNotSelected = props.getNumNotSelected();
            numDeleted = props.getNumDeleted();
            numWithVersionsRemoved = props.getNumWithVersionsRemoved();
            log.info(msg("CONTINUING - startEntryNum=" + startEntryNum + ", numNotSelected=" + numNotSelected + ", numDeleted="
                + numDeleted + ", numWithVersionsRemoved=" + numWithVersionsRemoved));
        }
        ReduceState reduceState = props.getReduceState();
        // A point is only valid during STEP_1; the state is forced there so processFiles will run
        // the window instead of returning at once.
        if (reduceState != ReduceState.STEP_1_PRUNE_FILES) {
            log.warning(
                msgR("VR POINT: UNEXPECTED!!! ReduceState is not STEP_1, setting to STEP_1 - reduceState=" + reduceState));
            props.setReduceState(ReduceState.STEP_1_PRUNE_FILES).store();
        }
        byte keepBlockState = props.getKeepBlockState();
        // The mark in the point takes precedence, so blocks are marked here with the same value
        // the source used.
        if (keepBlockState != point.getKeepBlockState()) {
            log.warning(msgR("VR POINT: UNEXPECTED!!! keepBlockState DOES NOT MATCH! keepBlockState=" + keepBlockState
                + ", poing=" + point));
            props.setKeepBlockState(point.getKeepBlockState()).store();
        }
        // Runs every step that the now stored state allows; with STEP_1 set that means processing
        // this window and, for a pass that starts at entry zero, verifying the block manifest
        // first.
        execute();
    }

    /**
     * Applies the remote {@link VersionReductionCompleted} transaction.
     *
     * @param completed The completed transaction.
     * @throws IOException Propoged IO Exception
     */
    public void applyReductionCompletedTx(VersionReductionCompleted completed) throws IOException {
        log.info(msgR("Applying VR COMPLETED - " + completed));
        remoteTransaction = completed;
        BackupArchiveProperties props = manifestManager.getProperties();
        // Jumping straight to STEP_2 makes execute remove unmarked blocks, compact the file
        // manifest and then, on a backup target, only reset the block manifest, because block
        // archive compaction runs only on the non-target side.
        props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
        props.setKeepBlockState(completed.getKeepBlockState());
        props.store();
        execute();
    }

    /**
     * Runs every step in a fixed order; each one checks the stored reduce state, acts only in its
     * own state and advances it, so a call can finish a whole reduction or resume at whichever
     * step was interrupted.
     */
    private boolean execute() {
        Stopwatch st = new Stopwatch();
        boolean completed = false;
        boolean bmfCacheCleared = false;

        ManifestManager mgr = manifestManager;
        Manifest manifest = mgr.openManifest();
        if (manifest != null) {
            try {
                try {
                    log.info(msg("START EXECUTING"));
                    init(manifest, mgr.getProperties());
                    // True only when a backup target cleared its block manifest cache, which later
                    // triggers resource.validationNeeded.
                    bmfCacheCleared = verifyBlockManifest(manifest, mgr.getProperties());
                    processFiles(manifest, mgr.getProperties(), true);
                    removeReductionBlocks(manifest, mgr.getProperties());
                    compactFiles(manifest, mgr.getProperties());
                    compactBlockArchive(manifest, mgr.getProperties());
                    // With reduction enabled this second pass acts only when block archive
                    // compaction left the state at STEP_5 because blocks failed their checksum.
                    processFiles(manifest, mgr.getProperties(), false);
                } catch (ControlException e) {
                    // Interruption is expected: every step has already stored its progress, so the
                    // next run resumes where this one stopped.
                    log.info(msg("INTERRUPTED"));
                } catch (ClearTxLogException e) {
                    // Propagated without running finishedRun, so no completion is recorded; the
                    // finally block still closes the manifest.
                    throw e;
                } catch (Throwable e) {
                    // Any other failure is logged, and finishedRun still runs so stats and
                    // properties reflect where the run stopped.
                    log.log(Level.WARNING, msg("Exception maintaining manifest! - " + e), e);
                }
                // Decides completion from the stored state and pushes final stats; it runs for
                // normal ends, interruptions and logged failures alike.
                completed = finishedRun(manifest);
            } finally {
                manifestManager.closeManifest(manifest);
                manifestManager.closeFilesIfUnused();
            }
            String entityMsg = isBackupTarget ? ", bmfCacheCleared=" + bmfCacheCleared : "";
            log.info(msg("DONE EXECUTING - completed=" + completed + ", time(ms)=" + st.stop() + entityMsg));
            if (isBackupTarget && bmfCacheCleared) {
                resource.validationNeeded();
            }
        } else {
            log.info(msg("Failed to open the Manifest...skipping"));
        }
        return completed;
    }

    /**
     * Runs the maintenance job.
     *
     * @return True if maintenance job completed.
     */
    public boolean runJob() {
        // Loads the resume point from the properties; a value above zero means an earlier run
        // stopped midway, so the counters are reloaded too. Every exception is caught, so a
        // failure returns false.
        log.info(msg("ENTER RUN JOB"));
        boolean completed = false;
        ManifestManager mgr = manifestManager;
        try {
            BackupArchiveProperties props = mgr.getProperties();
            startEntryNum = props.getStartEntryNum();
            if (startEntryNum > 0) {
                numNotSelected = props.getNumNotSelected();
                numDeleted = props.getNumDeleted();
                numWithVersionsRemoved = props.getNumWithVersionsRemoved();
                numBadFiles = props.getNumBadFiles();
                log.info(msg("RESUMING - startEntryNum=" + startEntryNum + ", numNotSelected=" + numNotSelected + ", numDeleted="
                    + numDeleted + ", numWithVersionsRemoved=" + numWithVersionsRemoved + ", numBadFiles=" + numBadFiles));
            }
            completed = execute();
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception running Maint Job " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        log.info(msg("EXIT RUN JOB - completed=" + completed));
        return completed;
    }

    /**
     * Reads the stored reduce state, then delegates to the two-argument form.
     */
    private void setStats(boolean running) throws IOException {
        BackupArchiveProperties props = manifestManager.getProperties();
        final ReduceState reduceState = props.getReduceState();
        setStats(running, reduceState);
    }

    private void setStats(boolean running, ReduceState reduceState) {
        stats.setRunning(running);
        // The changed flag is set only for this one push and cleared right after, so only one
        // update carries a given state change.
        boolean stateChanged = stats.getReduceState() != reduceState;
        stats.setReduceStateChanged(stateChanged);
        stats.setReduceState(reduceState);
        setStats();
        stats.setReduceStateChanged(false);
    }

    /**
     * Sets stats periodically to the resource, at most once per a second.
     */
    public void setStatsPeriodically() {
        // Example: a first call at T pushes with sendRemote true and sets the next local time to
        // T+1000 and the next remote time to T+4990; a call at T+500 does nothing, one at T+1001
        // pushes locally only, one at T+5000 pushes and sends remotely.
        long now = System.currentTimeMillis();
        if (now > statsNextTime) {
            boolean sendRemote = false;
            if (now > statsNextRemoteTime) {
                statsNextRemoteTime = now + REMOTE_STATS_SET_INTERVAL;
                sendRemote = true;
            }
            stats.setSendRemote(sendRemote);
            statsNextTime = now + STATS_SET_INTERVAL;
            resource.setArchiveMaintenanceStats(stats);
        }
    }

    /**
     * Sets the archive maintenance stats to the resource.
     */
    public void setStats() {
        // Pushes at once and always marks the push for remote sending, unlike
        // setStatsPeriodically; used at step starts and ends.
        stats.setSendRemote(true);
        resource.setArchiveMaintenanceStats(stats);
    }

    /**
     * Verifies the block manifest only when a pass starts from entry zero, and when reducing only
     * in STEP_1. It returns true only when a backup target removed blocks during verification and
     * so cleared the block manifest cache.
     */
    private boolean verifyBlockManifest(Manifest manifest, BackupArchiveProperties props) throws IOException {
        boolean cleared = false;
        if (verifyBlocks) {
            boolean ok = true;
            if (reduceEnabled) {
                ok = props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES;
                setStats(true);
            }
            if (ok && startEntryNum == 0) {
                long numRecords = manifest.getBlockManifest().getNumRecords();
                log.info(msg("Running BMF verify. numRecords=" + numRecords));
                StepStats repair = stats.verify();
                stats.setVerifyingBlocks(true);
                repair.start();
                repair.setTotal(numRecords);
                setStats();
                long numBlocksRemoved = manifest.getBlockManifest().verify(verifyBlocksControl);
                // Only a backup target clears its cache; the non-target side just keeps the result
                // of the verification.
                if (numBlocksRemoved > 0L && isBackupTarget) {
                    log.warning(msg("Blocks were removed during BMF verify, clearing BMF cache!"));
                    manifest.getBlockManifest().clear();
                    cleared = true;
                }
            }
        }
        return cleared;
    }

    private void processFiles(Manifest manifest, BackupArchiveProperties props, boolean reduce) throws Exception {
        // When reducing, the first call runs only in STEP_1 and the second only in STEP_5; without
        // reduction both calls run.
        if (reduceEnabled) {
            if (reduce) {
                if (props.getReduceState() != ReduceState.STEP_1_PRUNE_FILES) {
                    return;
                }
            } else {
                if (props.getReduceState() != ReduceState.STEP_5_VERIFY_FILES) {
                    return;
                }
            }
        }
        // A pass starting at entry zero zeroes the stored removal counters; finishedFiles later
        // overwrites them with the counts held in memory.
        if (startEntryNum == 0) {
            log.info(msg("Resetting the process files stats."));
            props.setNumNotSelected(0);
            props.setNumDeleted(0);
            props.setNumWithVersionsRemoved(0);
            props.store();
        }
        FileManifest fmf = manifest.getFileManifest();
        int numEntries = fmf.getNumEntries();
        StepStats stepStats = reduce ? stats.step1() : stats.step5();
        stepStats.start();
        stepStats.setTotal(numEntries);
        stepStats.setStart(startEntryNum);
        setStats(true);
        // Used only in log lines: the size of the replayed window on a backup target, otherwise
        // the whole manifest.
        int outOf = numToProcess > 0 ? numToProcess : numEntries;
        log.info(msg("Start processing files. reduce=" + reduce + ", outOf=" + outOf + ", numEntries=" + numEntries
            + ", startEntryNum=" + startEntryNum));
        Stopwatch st = new Stopwatch();
        completedFiles = false;
        int numProcessed = 0;
        int entryIndex = -1;
        try {
            IOIterator<FileManifestEntry> iter = fmf.fileManifestEntryIterator(true);
            while (iter.hasNext()) {
                FileManifestEntry entry = iter.next();
                entryIndex++;
                control.check();
                // Entries before the resume point are still read from the iterator, so entryIndex
                // counts every entry, removed ones included.
                if (entryIndex < startEntryNum) {
                    continue;
                }
                if (entryIndex == startEntryNum && startEntryNum > 0) {
                    log.info(msgShort("Found resume point at entryIndex=" + entryIndex));
                }
                boolean ok = true;
                if (!entry.isRemoved()) {
                    ok = processFile(manifest, entry, reduce);
                } else {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(msgShort("FMF Entry is removed. " + entry));
                    }
                }
                // On a backup target any failed file throws, and the surrounding code clears the
                // transaction log; on the source the file is counted and the pass goes on.
                if (!ok) {
                    if (isBackupTarget) {
                        String msg =
                            msgShort("File verification FAILED!, clearing TX log to trigger cache replacement!");
                        log.warning(msg);
                        throw new ClearTxLogException(msg);
                    } else {
                        numBadFiles++;
                    }
                }
                // Counted for removed entries as well, so a point's entry count covers the same
                // index range on both sides.
                numInPoint++;
                lastFileId = entry.getFileId();
                numProcessed++;
                if (numProcessed % 10000 == 0) {
                    log.info(
                        msg("IN-PROGRESS  " + numProcessed + "/" + outOf + ", entryIndex=" + entryIndex + (!isBackupTarget
                            ? ", numBadFiles=" + numBadFiles : "")));
                }
                // Outside a reduction pass there is no step progress, no reduction point and no
                // window limit.
                if (!reduceEnabled || !reduce) {
                    continue;
                }
                stepStats.adjustNumCompleted(1);
                setStatsPeriodically();
                if (isBackupTarget) {
                    // Stops once the replayed window is used up, then checks that the window ended
                    // on the same file id as on the source; a last id equal to REMOVED_FILE_ID
                    // skips that check.
                    if (numToProcess == numInPoint) {
                        log.info(msgR("Reached number to process, breaking...numToProcess=" + numToProcess));
                        if (confirmLastFileId != null && !BackupFile.REMOVED_FILE_ID.equals(lastFileId)
                            && !confirmLastFileId.equals(lastFileId)) {
                            String msg = msgR("Last FileId match FAILED!, clearing TX log to trigger cache replacement!");
                            log.warning(msg);
                            throw new ClearTxLogException(msg);
                        }
                        break;
                    }
                } else {
                    // The source commits a reduction point whenever REDUCE_TX_INTERVAL has passed,
                    // so long passes are split into replayable windows.
                    long now = System.currentTimeMillis();
                    boolean commit = now - lastReduceTxTimestamp > REDUCE_TX_INTERVAL;
                    if (commit) {
                        commitReductionPoint(manifest, props);
                        lastReduceTxTimestamp = now;
                    }
                }
            }
            // Example: with numEntries 5, the last index seen is 4 and 4 + 1 >= 5 holds. A backup
            // target that stops at its window limit still has entries left, so this stays false
            // and the state remains STEP_1.
            fmf.checkOpen();
            completedFiles = !iter.hasNext() && entryIndex + 1 >= numEntries;
        } finally {
            // Runs even when interrupted or failing, so the resume point and counters are always
            // stored.
            finishedFiles(manifest, props, reduce);
            log.info(msg("DONE processing files. completedFiles=" + completedFiles + ", time(ms)=" + st.stop()
                + ", numProcessed=" + numProcessed));
        }
    }

    /**
     * Example: with startEntryNum 20000 and numInPoint 5000, the source commits a point for 20000
     * and 5000 entries, then stores 25000 as the resume point. A backup target requires a replayed
     * point and advances the same way.
     */
    private void commitReductionPoint(Manifest manifest, BackupArchiveProperties props) throws IOException {
        if (numInPoint > 0) {
            if (!isBackupTarget) {
                IVersionReductionTransaction tx =
                    new VersionReductionPoint(System.currentTimeMillis(), lastFileId, startEntryNum, numInPoint, this.keepBlockState);
                log.info(msgR("Committing VR POINT " + tx));
                manifest.getTxLog().commitTransaction(tx);
            } else {
                if (!(remoteTransaction instanceof VersionReductionPoint)) {
                    throw new DebugRuntimeException(msgR(
                        "INVALID REMOTE TRANSACTION! Expecting VersionReductionPoint - remoteTransaction="
                            + remoteTransaction));
                }
            }
            startEntryNum += numInPoint; // advance resume point
            numInPoint = 0;
            props.setStartEntryNum(startEntryNum).store();
        } else {
            log.fine(msgR("No entries to commit"));
        }
    }

    private void finishedFiles(Manifest manifest, BackupArchiveProperties props, boolean reduce) throws IOException {
        // in case we haven't hit tx interval yet
        if (this.reduceEnabled && reduce) {
            commitReductionPoint(manifest, props);
        }
        if (completedFiles) {
            props.setVerifySourceLength(false);
            props.setStartEntryNum(0);
            startEntryNum = 0;
            // Only the source moves the state on; a backup target waits for the remote Completed
            // transaction, and the state becomes OFF after STEP_5.
            if (reduceEnabled && !isBackupTarget) {
                if (reduce) {
                    props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
                } else {
                    props.setReduceState(ReduceState.OFF);
                }
            }
            if (verifyBlocksProcedure != null) {
                verifyBlocksProcedure.reset();
            }
        } else {
            // While reducing, the commit above has already folded numInPoint into startEntryNum,
            // so this stores the same resume point.
            props.setStartEntryNum(startEntryNum + numInPoint);
        }
        props.setNumNotSelected(numNotSelected);
        props.setNumDeleted(numDeleted);
        props.setNumWithVersionsRemoved(numWithVersionsRemoved);
        props.setNumBadFiles(numBadFiles);
        props.store();
    }

    /**
     * Runs only in STEP_2. It removes every block whose mark is not the current keep mark, records
     * or requires VersionReductionCompleted, and then moves to STEP_3.
     */
    private void removeReductionBlocks(Manifest manifest, BackupArchiveProperties props) throws IOException {
        if (reduceEnabled) {
            ReduceState reduceState = props.getReduceState();
            if (reduceState == ReduceState.STEP_2_PRUNE_BLOCKS) {
                setStats(true);
                IBlockManifest blockManifest = manifest.getBlockManifest();
                final long numRecords = blockManifest.getNumRecords();
                StepStats step2 = stats.step2();
                step2.start();
                step2.setTotal(numRecords);
                setStats();
                // Returns the count removed; step2Control lets the removal report progress and be
                // interrupted.
                long numRemoved = blockManifest.removeReductionBlocks(keepBlockState, step2Control);
                long ts = System.currentTimeMillis();
                log.info(msgR("Marked blocks removed - numRemoved=" + numRemoved));
                if (!isBackupTarget) {
                    IVersionReductionTransaction tx = new VersionReductionCompleted(ts, keepBlockState);
                    log.info(msgR("Committing VR COMPLETED " + tx));
                    manifest.getTxLog().commitTransaction(tx);
                } else {
                    if (!(remoteTransaction instanceof VersionReductionCompleted)) {
                        throw new DebugRuntimeException(msgR(
                            "INVALID REMOTE TRANSACTION! Expecting VersionReductionCompleted - remoteTransaction="
                                + remoteTransaction));
                    }
                }
                // Stored only after the Completed transaction, so an interruption before this
                // point repeats STEP_2 on the next run.
                props.setReduceState(ReduceState.STEP_3_COMPACT_FILES).store();
            }
        }
    }

    /**
     * Runs only in STEP_3. It compacts the file manifest with the compact-now rule, dropping space
     * left by the files and versions removed in STEP_1, then moves to STEP_4.
     */
    private void compactFiles(Manifest manifest, BackupArchiveProperties props) throws IOException {
        if (reduceEnabled) {
            ReduceState reduceState = props.getReduceState();
            if (reduceState == ReduceState.STEP_3_COMPACT_FILES) {
                setStats(true);
                FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
                log.info(msg("Compacting FMF... " + rule));
                FileManifest fmf = manifest.getFileManifest();
                int numEntries = fmf.getNumEntries();
                StepStats step3 = stats.step3();
                step3.start();
                step3.setTotal(numEntries);
                setStats();
                fmf.compact(rule, step3Control);
                props.setReduceState(ReduceState.STEP_4_COMPACT_BLOCKS).store();
            }
        }
    }

    /**
     * Runs only in STEP_4. The source migrates any legacy records and compacts the archive, while
     * a backup target skips compaction. Both sides reset the block manifest, then move to STEP_5
     * if blocks failed their checksum, otherwise to OFF.
     */
    private void compactBlockArchive(Manifest manifest, BackupArchiveProperties props) throws Exception {
        if (reduceEnabled) {
            ReduceState reduceState = props.getReduceState();
            if (reduceState == ReduceState.STEP_4_COMPACT_BLOCKS) {
                setStats(true);
                long numBlocksFailedChecksum = 0;
                if (!isBackupTarget) {
                    Stopwatch st = new Stopwatch();
                    IBlockArchive blockArchive = manifest.getBlockArchive();
                    BackupServerProperties sp = (BackupServerProperties) props;
                    CompactStats compactStats = sp.getRunningCompactStats();
                    boolean resume;
                    // Zero blocks and zero bytes mean no compaction is under way, so totals are
                    // taken from the archive now; otherwise an interrupted compaction resumes with
                    // its saved totals and completed count.
                    if (compactStats.getNumBlocks() == 0L && compactStats.getTotalBytes() == 0L) {
                        resume = false;
                        compactStats.setNumBlocks(blockArchive.getNumRecords());
                        compactStats.setTotalBytes(blockArchive.getBlockDataFileSize());
                    } else {
                        resume = true;
                        compactStats.resetNumBlocksToCompact();
                    }
                    log.info(msgR("compactBlockArchive(). starting.  resume=" + resume + ", compactStats=" + compactStats));
                    try {
                        StepStats step4 = stats.step4();
                        if (blockArchive instanceof LegacyMultiBlockArchive) {
                            log.info(msgR("LegacyMultiBlockArchive. migrate.."));
                            LegacyMultiBlockArchive legacy = ((LegacyMultiBlockArchive) blockArchive);
                            final long numLegacyRecords = legacy.getNumLegacyRecords();
                            if (numLegacyRecords > 0L) {
                                // Without room the job stops with ArchiveMaintStoppedException
                                // before migrating; execute logs it and the state stays STEP_4.
                                boolean hasRoom = hasRoom(legacy);
                                if (!hasRoom) {
                                    throw new ArchiveMaintenanceQueue.ArchiveMaintStoppedException();
                                }
                                step4.start();
                                step4.setTotal(compactStats.getNumBlocks());
                                step4.setStart(compactStats.getNumBlocksCompleted());
                                setStats();
                                legacy.migrateVersion1(compactStats, step4Control);
                                // The counters are reset so the compaction that follows starts its
                                // own progress from zero.
                                compactStats.resetNumBlocksToCompact();
                                compactStats.resetNumBlocksCompleted();
                            }
                        }
                        BlockArchive.CompactBlocksPercentScrapRule rule =
                            new BlockArchive.CompactBlocksPercentScrapRule(scrapPercentAllowed);
                        log.info(msgR("Compacting BA... " + rule));
                        rule.setChecksumBlocks(checksumBlocks);
                        final long numRecords = blockArchive.getNumRecords();
                        step4.start();
                        step4.setTotal(numRecords);
                        step4.setStart(compactStats.getNumBlocksCompleted());
                        setStats();
                        blockArchive.compact(rule, compactStats, step4Control);
                        sp.setRunningCompactStats(compactStats).store();
                        compactStats.setLastCompactTimestamp(); // only set DONE on success
                        stats.setCompactStats(compactStats);
                        // Any block that fails its checksum during compaction sends the state to
                        // STEP_5 below, so every file is checked again against the blocks that
                        // remain.
                        numBlocksFailedChecksum = compactStats.getNumBlocksFailedChecksum();
                        log.info(msgR("DONE Compacting BA - time(ms)=" + st.stop() + ", " + compactStats));
                    } catch (ControlException e) {
                        log.info(msgR("Compacting BA interrupted, storing running compactStats=" + compactStats));
                        // Saved so the next run sees non-zero totals and resumes this compaction
                        // instead of starting over.
                        sp.setRunningCompactStats(compactStats).store();
                        throw e;
                    }
                }
                log.info(msgR("Resetting BMF"));
                manifest.getBlockManifest().reset();
                if (numBlocksFailedChecksum > 0L) {
                    log.info(
                        msgR("Blocks failed checksum during compact, go to STEP_5 (verify files)! numBlocksFailedChecksum="
                            + numBlocksFailedChecksum));
                    props.setReduceState(ReduceState.STEP_5_VERIFY_FILES).store();
                } else {
                    props.setReduceState(ReduceState.OFF).store();
                }
            }
        }
    }

    /**
     * Room exists when free space is at least the maximum block data file size, or, failing that,
     * exceeds the legacy file size alone. Otherwise, if free space beats a fixed smaller limit,
     * the maximum file size is lowered to that limit. Anything less reports out of space and
     * returns false.
     */
    private boolean hasRoom(LegacyMultiBlockArchive legacy) {
        boolean hasRoom = true;
        long freeSpace = resource.getEstimatedFreeSpace();
        long maxDataFileSize = legacy.getMaxBlockDataFileSize();
        if (freeSpace < maxDataFileSize) {
            long legacySize = legacy.getLegacyBlockDataFileSizeOnly();
            if (freeSpace > legacySize) {
                log.info(msgR(
                    "Free space is greater than legacy block data file size - legacySize=" + legacySize + ", freeSpace="
                        + freeSpace));
            } else {
                long smallerMaxSize = 1021313024L;
                if (freeSpace > smallerMaxSize) {
                    log.info(msgR("Using the smaller max block data file size - freeSpace=" + freeSpace));
                    legacy.setMaxBlockDataFileSize(smallerMaxSize);
                } else {
                    log.warning(msgR("Insufficient space to compact legacy BDF!!! freeSpace=" + freeSpace));
                    hasRoom = false;
                    OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
                    resource.setOutOfSpace(oos);
                }
            }
        }
        return hasRoom;
    }

    /**
     * When reducing, a run is complete only once the state is back to OFF; otherwise only when the
     * file pass reached the end. Properties are stored and manager stats reinitialised either way,
     * and final stats are pushed with running=false.
     */
    private boolean finishedRun(Manifest manifest) {
        boolean completed = false;
        ReduceState reduceState = ReduceState.OFF;
        try {
            BackupArchiveProperties props = manifestManager.getProperties();
            if (reduceEnabled) {
                reduceState = props.getReduceState();
                completed = reduceState == ReduceState.OFF;
            } else {
                completed = completedFiles;
            }
            if (completed) {
                if (!isBackupTarget) {
                    BackupServerProperties sp = (BackupServerProperties) props;
                    CompactStats compactStats = sp.getRunningCompactStats();
                    // Bad files and blocks add up across every pass of a reduction, and are reset
                    // only after this report.
                    int numBadFiles = props.getNumBadFiles();
                    long numBadBlocks = compactStats != null ? compactStats.getNumBlocksFailedChecksum() : 0L;
                    if (numBadFiles > 0 || numBadBlocks > 0L) {
                        boolean corruptionEmailSent = props.isCorruptionEmailSent();
                        // The flag is stored before the transaction and the callback, so a later
                        // run that ends the same way logs the corruption without reporting it
                        // again.
                        if (!corruptionEmailSent) {
                            props.setCorruptionEmailSent(true).store();
                            final long tz = System.currentTimeMillis();
                            manifest.getTxLog().commitTransaction(new CorruptionDetected(tz, numBadFiles, numBadBlocks));
                            resource.corruptionDetected(tz, numBadFiles, numBadBlocks);
                        } else {
                            log.info(msgR("Corruption detected email already sent. "));
                        }
                        DebugException e =
                            new DebugException(msg("CORRUPTION DETECTED! numBadFiles=" + numBadFiles + ", numBadBlocks="
                                + numBadBlocks));
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                    // Clearing the running compact stats makes the next compaction start fresh
                    // instead of resuming.
                    sp.clearRunningCompactStats().store();
                }
                long now = System.currentTimeMillis();
                log.info(msg("Completed - setting last maintenance ts to now=" + new Date(now)));
                props.setLastMaintenanceTimestamp(now);
                if (reduceEnabled) {
                    stats.setReductionCompleted(true);
                }
                props.setUserRequested(false);
                props.setNumBadFiles(0); // reset
            }
            props.store();
            resource.getManifestManager().initStats();
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception finishing run! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        // Without reduction the pushed state is always OFF, since reduceState keeps its initial
        // value.
        setStats(false, reduceState);
        return completed;
    }

    /**
     * Returns false when the file failed: its history was gone or empty, a parent check truncated
     * it, or its block list was bad. In reduce mode the file also goes through selection and
     * retention; otherwise only non-directories have their blocks verified.
     */
    private boolean processFile(Manifest manifest, FileManifestEntry entry, boolean reduce) throws Exception {
        SecureFileVersion svf = entry.getSecureFileVersion();
        FileHistory fileHistory = verifyFileHistory(manifest, entry);
        if (fileHistory == null) {
            return false;
        }
        if (reduceEnabled && reduce) {
            boolean ok = reduceAndVerifyBlocks(manifest, entry, fileHistory);
            if (!ok) {
                return false;
            }
        } else {
            if (!svf.isDirectory()) {
                TLongHashSet blocks = verifyBlocks(manifest, svf, fileHistory);
                if (blocks == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null, after truncating where needed, when the entry vanished while being read, when
     * the history holds no versions, or when a parent check failed outside reduction.
     */
    private FileHistory verifyFileHistory(Manifest manifest, FileManifestEntry entry) throws Exception {
        FileManifest fm = manifest.getFileManifest();
        SecureFileVersion svf = entry.getSecureFileVersion();

        FileHistory fileHistory;
        try {
            fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
            fileHistory.setControl(control);
        } catch (FileManifest.FileManifestEntryRemovedException e) {
            log.warning(msgShort("Bad FMF entry was removed while verifying, already truncated - entry=" + entry));
            return null;
        }
        fileHistory.setControl(control);
        if (fileHistory.getAllVersionDatas().size() == 0) {
            // Truncate the file rather than keep an empty file history.
            log.warning(
                msgShort("Truncating a backup file that has an empty file history! " + svf.getBackupFile()));
            manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);
            return null;
        }

        if (!reduceEnabled) {
            // reduce checks for missing parents itself
            boolean parentOk = confirmParent(manifest, entry);
            if (!parentOk) {
                return null;
            }
        }
        return fileHistory;
    }

    /**
     * A root parent or one present in the file manifest passes. A resource file with a missing
     * parent is truncated and fails. Any other file passes; the first time a given parent is
     * missing in this job, the parent is rebuilt locally if a key exists and a MissingParent
     * transaction is committed.
     */
    private boolean confirmParent(Manifest manifest, FileManifestEntry entry) throws Exception {
        FileManifest fm = manifest.getFileManifest();
        SecureFileVersion svf = entry.getSecureFileVersion();
        FileId parentFileId = entry.getSecureFileVersion().getBackupFile().getParentFileId();
        if (!parentFileId.equals(FileId.ROOT_ID)) {
            if (!fm.contains(parentFileId)) {
                if (entry.getSecureFileVersion().getBackupFile().isResourceFile()) {
                    // Don't track missing parents of resource files
                    log.warning(msgShort("Truncating resource file that is missing a parent! " + svf.getBackupFile()));
                    manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);
                    return false;
                } else {
                    if (!missingParentIds.contains(parentFileId)) {
                        // Don't keep sending transactions for parents that don't show up
                        byte[] privateKey = resource.getPrivateKey();
                        // Without a private key the parent cannot be rebuilt here, so the
                        // transaction is flagged keyNeeded instead.
                        boolean keyNeeded = privateKey == null;
                        if (!keyNeeded) {
                            log.warning(
                                msgShort("Adding missing parent locally! parentFileId=" + parentFileId + ", " + entry));
                            Blowfish128 blowfish128 = new Blowfish128(privateKey);
                            BackupFile backupFile = svf.getBackupFile().toBackupFile(blowfish128);
                            manifest.addMissingParent(backupFile, blowfish128);
                        }
                        log.warning(msgShort(
                            "MISSING PARENT! Adding TX! parentFileId=" + parentFileId + ", keyNeeded=" + keyNeeded
                                + ", " + entry));
                        manifest.getTxLog()
                            .commitTransaction(
                                new MissingParent(System.currentTimeMillis(), entry.getFileId(), keyNeeded));
                        missingParentIds.add(parentFileId);
                    } else
                        log.finer("Missing parent already addressed - parentFileId=" + parentFileId);
                }
            }
        }
        return true;
    }

    /**
     * Returns the file's distinct block numbers, or null if the file was truncated. Bad blocks
     * remove the versions that use them and the numbers are fetched again; errors raised inside
     * the procedure are rethrown here.
     */
    private TLongHashSet verifyBlocks(Manifest manifest, SecureFileVersion svf, FileHistory fileHistory)
        throws Exception {
        TLongHashSet blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
        if (blockNumbers == null) {
            return null; // quick failure
        }
        if (verifyBlocksProcedure != null) {
            verifyBlocksProcedure.resetMyBlocks();
            // Each block number is fed to the shared procedure, which sorts this file's blocks
            // into good and bad sets after the reset above.
            blockNumbers.forEach(verifyBlocksProcedure);
            Exception e = verifyBlocksProcedure.getException();
            if (e != null) {
                throw e;
            }
            TLongHashSet myBadBlocks = verifyBlocksProcedure.getMyBadBlocks();
            if (myBadBlocks.size() > 0) {
                boolean truncated = removeBadVersions(manifest, svf.getBackupFile(), fileHistory, myBadBlocks);
                if (truncated) {
                    return null;
                }
                // A file that loses versions counts as bad even though it survives, and the
                // returned numbers reflect only the versions that remain.
                numBadFiles++;
                // Have to re-fetch the version list
                TLongHashSet newBlockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
                return newBlockNumbers;
            } else {
                // verify all the source lengths in the block list match the backup source length
                if (verifySourceLength && svf.isFile()) {
                    // Example: a latest block list with source lengths 100, 200 and 50 sums to
                    // 350. If the version records a different source length, the latest version is
                    // removed; any block without a positive length skips the check.
                    long[] latestBlockList = fileHistory.getLatestBlockList();
                    if (latestBlockList != null) {
                        // verify the src lengths of the blocks adds up to be the backup files source length
                        TLongIntHashMap goodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
                        long blocksSrcLength = 0L;
                        for (int i = 0; i < latestBlockList.length; i++) {
                            long blockNum = latestBlockList[i];
                            int srcLength = goodBlocks.get(blockNum);
                            if (srcLength > 0) {
                                blocksSrcLength += srcLength;
                            } else {
                                // bail
                                log.warning(msgShort(
                                    "Block with 0 source length, skipping verify source length - blockNum=" + blockNum
                                        + ", srcLength=" + srcLength + ", fileId=" + svf.getFileId()));
                                return blockNumbers;
                            }
                        }
                        if (blocksSrcLength != svf.getVersion().getSourceLength()) {
                            log.info(msgShort("Removing latest version because block src lengths don't match! fileId="
                                + svf.getFileId() + ", blocksSrcLength=" + blocksSrcLength));
                            manifest.removeVersion(svf.getBackupFile(), svf.getTimestamp(), fileHistory, true);
                        }
                    }
                }
            }
        }
        return blockNumbers;
    }

    /**
     * A null result means the history could not yield its block list; the file is truncated and
     * null tells the caller it failed.
     */
    private TLongHashSet getDistinctBlockNumbers(Manifest manifest, FileHistory fileHistory, FileId fileId,
                                                 boolean includeMetadata) throws IOException {
        TLongHashSet blockNumbers = fileHistory.getDistinctBlockNumbers(includeMetadata);
        if (blockNumbers == null) {
            // For a corrupted file history, truncate the backup file.
            log.warning(msgShort("Truncating a backup file that has bad blocks in the file history! fileId="
                + fileId));
            manifest.truncateBackupFile(fileId, true);
        }
        return blockNumbers;
    }

    /**
     * A null list from the history means the versions cannot be separated from the bad blocks, so
     * the whole file is truncated. An empty list means no version uses them, so nothing changes.
     * Returns true only when the file was truncated.
     */
    private boolean removeBadVersions(Manifest manifest, SecureBackupFile backupFile, FileHistory fileHistory,
                                      TLongHashSet badBlocks) throws IOException {
        boolean truncated = false;
        if (!badBlocks.isEmpty()) {
            Stopwatch st = new Stopwatch();
            List<VersionData> toRemove = fileHistory.getVersionDatasWithBadBlocks(badBlocks);
            if (toRemove == null || toRemove.size() > 0) {
                boolean truncate = toRemove == null;

                String msg =
                    "Missing blocks! - truncate=" + truncate + ", lookup.time(ms)=" + st.getElapsed() + ", #badBlocks="
                        + badBlocks.size() + (toRemove != null ? ", #toRemove=" + toRemove.size() : "") + ", fileId="
                        + backupFile.getFileId() + ", " + backupFile + ", " + fileHistory + ", overall.numBadFiles="
                        + numBadFiles + (commitBadFiles ? ", commitBadFiles=" + commitBadFiles : "");
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("removeBadVersions()... " + msg));
                }
                if (truncate) {
                    truncated = true;
                    // No sense to keep looking, truncate and we are done
                    manifest.truncateBackupFile(backupFile.getFileId(), commitBadFiles);
                    log.warning(msgShort("File truncated! overall.time(ms)=" + st.stop() + ", " + msg));
                } else {
                    // Remove bad version(s)
                    manifest.removeVersions(backupFile, fileHistory, toRemove, commitBadFiles);
                    log.warning(msgShort("Version(s) removed! overall.time(ms)=" + st.stop() + ", " + msg));
                }
                // Only a backup target queues the damaged file, so it can be sent again.
                if (isBackupTarget) {
                    // go try to fix it
                    resource.addForRetry(backupFile);
                }
            }
        }
        return truncated;
    }

    /**
     * Order matters: unselected files and files deleted beyond policy are removed first, and
     * versions beyond policy are dropped before verification, so only blocks of retained versions
     * are verified and marked kept. Returns false only when the parent check or block verification
     * failed.
     */
    private boolean reduceAndVerifyBlocks(Manifest manifest, FileManifestEntry entry, FileHistory fileHistory)
        throws Exception {
        SecureFileVersion sfv = entry.getSecureFileVersion();
        FileId fileId = sfv.getFileId();
        boolean selected = isSelected(manifest, sfv.getBackupFile());
        if (!selected) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msgRShort("Removing file that is no longer selected. fileId=" + fileId));
            }
            long timestamp = System.currentTimeMillis();
            // An unselected file is removed whole and counts as handled, so no blocks of it are
            // marked and STEP_2 removes them.
            manifest.removeBackupFile(sfv.getFileId(), timestamp, false);
            ++numNotSelected;
            return true;
        }
        try {
            boolean parentOk = confirmParent(manifest, entry);
            if (!parentOk) {
                return false;
            }
            if (sfv.getVersion().isDeleted()) {
                boolean remove = retentionPolicy.shouldRemovedDeletedFile(sfv);
                if (remove) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(msgRShort(
                            "Removing file that has been deleted longer than policy. fileId=" + fileId));
                    }
                    long timestamp = System.currentTimeMillis();
                    manifest.removeBackupFile(sfv.getFileId(), timestamp, false);
                    ++numDeleted;
                    return true;
                }
            }
            // Starts empty, so directories still mark their metadata blocks below even though they
            // have no data blocks.
            TLongHashSet blockNumbers = new TLongHashSet();
            if (!sfv.isDirectory()) {
                SecureBackupFile backupFile = sfv.getBackupFile();
                Collection<VersionData> versionsToRemove = retentionPolicy.getVersionsToRemove(fileHistory);
                if (versionsToRemove.size() > 0) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(msgRShort("Removing versions that are beyond policy. fileId=" + fileId
                            + ", #versionsToRemove=" + versionsToRemove.size()));
                    }
                    manifest.removeVersions(backupFile, fileHistory, versionsToRemove, false);
                    ++numWithVersionsRemoved;
                }
                blockNumbers = verifyBlocks(manifest, sfv, fileHistory);
                if (blockNumbers == null) {
                    return false;
                }
            }
            TLongHashSet metadataBlockNumbers = fileHistory.getMetadataBlockNumbers();
            blockNumbers.addAll(metadataBlockNumbers.toArray());
            if (blockNumbers.size() > 0) {
                long[] numbers = blockNumbers.toArray();
                // Blocks are marked in ascending number order, with duplicates between data and
                // metadata already merged by the set.
                Arrays.sort(numbers);
                IBlockManifest bmf = manifest.getBlockManifest();
                for (int i = 0; i < numbers.length; i++) {
                    long blockNumber = numbers[i];
                    bmf.markAsKeep(blockNumber, keepBlockState);
                }
            }
        } catch (FileManifest.FileManifestEntryRemovedException e) {
            // Treated as handled: the file was already truncated, so none of its blocks are
            // marked.
            log.warning(msgRShort("Bad FMF entry was removed while reducing, already truncated - fileId=" + fileId));
        }
        return true;
    }

    /**
     * A file counts as selected when its secure compare path, or a path under it, is chosen by the
     * path set. An invalid file id or a StackOverflowError while building the path returns true,
     * so the file is kept rather than removed.
     */
    private boolean isSelected(Manifest manifest, SecureBackupFile backupFile) throws IOException {
        FileManifest fileManifest = manifest.getFileManifest();
        try {
            String secureComparePath =
                fileManifest.getSecureComparePath(backupFile, securePathCache, debuggingFileIds);
            boolean selected = pathSet.isSelectedOrParent(secureComparePath, backupFile.isDirectory());
            return selected;
        } catch (FileManifest.InvalidFileIdException e) {
            // leave as is and just log it
            log.warning(msgRShort("InvalidFileIdException while checking " + backupFile + ", debuggingFileIds="
                + debuggingFileIds + ", " + e));
            return true;
        } catch (StackOverflowError e) {
            DebugException d = new DebugException(msgRShort(
                "StackOverflowError while checking " + backupFile + ", debuggingFileIds=" + debuggingFileIds + ", "
                    + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            return true;
        }
    }

    /**
     * Adds the reduction prefix to the short form, with no job state appended.
     */
    private String msgRShort(String s) {
        return msgShort("REDUCE: " + s);
    }

    private String msgR(String s) {
        return msg("REDUCE: " + s);
    }

    /**
     * Appends the full job state from toString, giving long log lines; msgShort is used per file
     * to keep those lines short.
     */
    private String msg(String s) {
        return msgShort(s) + "; " + this;
    }

    private String msgShort(String s) {
        // Tags lines with BT and the target id on a backup target, otherwise BS and the source id.
        String es = (isBackupTarget ? "BT[" + manifestManager.getTargetId() : "BS[" + manifestManager.getSourceId()) + "]";
        return "MAINTJOB: " + es + ": " + s;
    }

    /**
     * Thrown only by processFiles on a backup target, when a file fails verification or a replayed
     * window ends on a different file id; execute rethrows it without recording completion.
     */
    public static final class ClearTxLogException extends RuntimeException {

        private static final long serialVersionUID = 3544999506304425893L;


        public ClearTxLogException(String message) {
            super(message);
        }
    }

    /**
     * Fields tied to reduction are included only while reduction is enabled, and the remote
     * transaction only when one was applied.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ArchiveMaintenanceJob[");
        if (manifestManager != null) {
            buffer.append(manifestManager.getIdPair());
        }
        buffer.append(", startEntryNum = ").append(startEntryNum);
        buffer.append(", numInPoint = ").append(numInPoint);
        buffer.append(", verifyBlocks = ").append(verifyBlocks);
        buffer.append(", reduceEnabled = ").append(reduceEnabled);
        if (reduceEnabled) {
            buffer.append(", keepBlockState = ").append(keepBlockState);
            buffer.append(", numToProcess = ").append(numToProcess);
            buffer.append(", lastFileId = ").append(lastFileId);
            buffer.append(", confirmLastFileId = ").append(confirmLastFileId);
            buffer.append(", lastReduceTxTimestamp = ").append(lastReduceTxTimestamp);
            buffer.append(", checksumBlocks = ").append(checksumBlocks);
            buffer.append(", retentionPolicy = ").append(retentionPolicy);
            if (remoteTransaction != null) {
                buffer.append(", remoteTransaction = ").append(remoteTransaction);
            }
        }
        buffer.append(", verifySourceLength = ").append(verifySourceLength);
        buffer.append(", numBadFiles = ").append(numBadFiles);
        buffer.append(", numNotSelected = ").append(numNotSelected);
        buffer.append(", numDeleted = ").append(numDeleted);
        buffer.append(", numWithVersionsRemoved = ").append(numWithVersionsRemoved);
        buffer.append(", numMissingParentIds = ").append(missingParentIds.size());
        buffer.append(", ").append(stats);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Reports one verified block record per increment; check lets a stop request interrupt
     * verification through a ControlException.
     */
    public class VerifyBlocksProgressControl implements ProgressControl {

        @Override
        public void increment() throws ControlException {
            stats.verify().adjustNumCompleted(1L);
            setStatsPeriodically();
        }


        @Override
        public void check() throws ControlException {
            control.check();
        }
    }

    /**
     * Reports one block record examined in STEP_2 per increment.
     */
    public class Step2ProgressControl implements ProgressControl {

        @Override
        public void increment() throws ControlException {
            stats.step2().adjustNumCompleted(1L);
            setStatsPeriodically();
        }


        @Override
        public void check() throws ControlException {
            control.check();
        }
    }

    /**
     * Reports one file manifest entry compacted in STEP_3 per increment.
     */
    public class Step3ProgressControl implements ProgressControl {

        @Override
        public void increment() throws ControlException {
            stats.step3().adjustNumCompleted(1L);
            setStatsPeriodically();
        }


        @Override
        public void check() throws ControlException {
            control.check();
        }
    }

    /**
     * Reports compaction and legacy migration progress for STEP_4.
     */
    public class Step4ProgressControl implements ProgressControl {

        @Override
        public void increment() throws ControlException {
            stats.step4().adjustNumCompleted(1L);
            setStatsPeriodically();
        }


        @Override
        public void check() throws ControlException {
            control.check();
        }


        /**
         * Adds a batch of completed blocks at once, then pushes stats at the throttled rate.
         */
        public void adjustNumCompleted(long num) {
            stats.step4().adjustNumCompleted(num);
            setStatsPeriodically();
        }
    }

}
