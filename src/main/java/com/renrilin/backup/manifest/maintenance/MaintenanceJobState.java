/*
 * Holds the per-archive state of one maintenance run and drives the persisted reduction state
 * machine. The steps go QUEUED, STEP_1_PRUNE_FILES, STEP_2_PRUNE_BLOCKS, STEP_3_COMPACT_FILES,
 * STEP_4_COMPACT_BLOCKS, then OFF, or STEP_5_VERIFY_FILES after an error. Each should* query gates
 * a phase, and the matching after* call advances the state and stores the properties. It also
 * tracks a cyclic keep-block marker from 1 to 98 that decides which blocks may be pruned, plus
 * counters of files and blocks that failed verification.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBackupArchiveProperties;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.keys.ArchiveGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.ThrottledLogger;

import java.io.IOException;

public class MaintenanceJobState {
    private final ArchiveGuid archiveGuid;
    /**
     * Every reduce-state query dereferences this, so startRun or setProps must run first.
     */
    private IBackupArchiveProperties props;
    private boolean reduceEnabled;
    private boolean verifyBlocks;
    /**
     * Current block-marking generation, from 1 to MAX_KEEP_BLOCK_STATE. It is loaded from the
     * properties by startNewMaintenanceFromQueuedState and written back by afterStartReduction and
     * the setters.
     */
    private byte keepBlockState;
    private final Logger log;

    /**
     * Limits the skipped-marking warning in canPruneBlock, keyed by the archive's primitive guid;
     * 3600000 is one hour in milliseconds.
     */
    private final ThrottledLogger<Long> keepStateLogger;
    /**
     * Upper bound of the keep-state cycle. It is even, so stepping from any state flips its
     * parity, which setKeepBlockStateFromReductionTx and getKeepBlockStateForClient rely on.
     */
    private final int MAX_KEEP_BLOCK_STATE = 98;

    /**
     * Verification failure counters; the setters and incrementers return this so calls can be
     * chained.
     */
    private int numBadFiles;
    private long sizeBlocksFailedVerify;
    private long numBlocksFailedVerify;

    public MaintenanceJobState(ArchiveGuid archiveGuid) {
        super();
        this.archiveGuid = archiveGuid;
        this.log = LoggerFactory.getLogger(MaintenanceJobState.class, "", ", archiveGuid=" + archiveGuid);
        this.keepStateLogger = new ThrottledLogger<>(log, 3600000L);
    }

    public void setProps(BackupArchiveProperties props) {
        this.props = props;
    }

    public BackupArchiveProperties getPropsForTesting() {
        return (BackupArchiveProperties) props;
    }

    /**
     * Resets the run's inputs. The counters and keepBlockState are left as they were.
     */
    public void startRun(IBackupArchiveProperties props, boolean reduceEnabled, boolean verifyBlocks) {
        this.props = props;
        this.reduceEnabled = reduceEnabled;
        this.verifyBlocks = verifyBlocks;
    }

    public boolean isReduceEnabled() {
        return reduceEnabled;
    }

    public boolean isPruningFilesThisStep() {
        return reduceEnabled && (props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES);
    }

    /**
     * Unlike isPruningFilesThisStep, this ignores whether reduction is enabled.
     */
    public boolean isStep1() {
        return (props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES);
    }

    public void setReduceEnabled(boolean reduceEnabled) {
        this.reduceEnabled = reduceEnabled;
    }

    public boolean shouldStartReduction() {
        return reduceEnabled && (props.getReduceState() == ReduceState.QUEUED);
    }

    /**
     * Persists STEP_1 together with the keep state chosen by startNewMaintenanceFromQueuedState,
     * so that method must be called before this one.
     */
    public void afterStartReduction() throws IOException {
        props.setReduceState(ReduceState.STEP_1_PRUNE_FILES);
        props.setKeepBlockState(keepBlockState);
        props.store();
    }

    public boolean shouldVerifyBlocks() {
        return verifyBlocks && reduceEnabled && props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES;
    }

    /**
     * True when the stored state and the requested phase are both STEP_1 or both STEP_5. It is
     * also true for any phase when reduction is disabled, so a non-reduction run always processes
     * files.
     */
    public boolean shouldProcessFiles(ReduceState targetReduceState) {
        return ((props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES) && (targetReduceState == ReduceState.STEP_1_PRUNE_FILES))
                || ((props.getReduceState() == ReduceState.STEP_5_VERIFY_FILES) && (targetReduceState == ReduceState.STEP_5_VERIFY_FILES))
                || !reduceEnabled;
    }

    /**
     * From STEP_1 this moves to STEP_2. From any other state, such as STEP_5 after a failed
     * compaction, it ends reduction with OFF.
     */
    public void afterProcessFiles() throws IOException {
        if (reduceEnabled) {
            if (props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES) {
                props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS).store();
            }
            else {
                props.setReduceState(ReduceState.OFF).store();
            }
        }
    }

    public boolean shouldRemoveReductionBlocks() {
        return reduceEnabled && (props.getReduceState() == ReduceState.STEP_2_PRUNE_BLOCKS);
    }

    public void afterRemoveReductionBlocks() throws IOException {
        props.setReduceState(ReduceState.STEP_3_COMPACT_FILES).store();
    }

    public boolean shouldCompactFiles() {
        return reduceEnabled && (props.getReduceState() == ReduceState.STEP_3_COMPACT_FILES);
    }

    public void afterCompactFiles() throws IOException {
        props.setReduceState(ReduceState.STEP_4_COMPACT_BLOCKS).store();
    }

    public boolean shouldCompactBlockArchive() {
        return reduceEnabled && (props.getReduceState() == ReduceState.STEP_4_COMPACT_BLOCKS);
    }

    /**
     * An error during block compaction sends the archive into STEP_5_VERIFY_FILES rather than
     * finishing.
     */
    public void afterCompactBlockArchive(boolean anyError) throws IOException {
        if (anyError) {
            props.setReduceState(ReduceState.STEP_5_VERIFY_FILES).store();
        }
        else {
            props.setReduceState(ReduceState.OFF).store();
        }
    }

    public byte getKeepBlockState() {
        return keepBlockState;
    }

    public byte getKeepBlockStateForClient() {
        return getKeepBlockStateForClient(keepBlockState);
    }

    /**
     * Folds a keep state to its parity. Values of zero or below pass through unchanged; odd values
     * map to 1 and even ones to 2. For example, 97 gives 1 and 98 gives 2.
     */
    public static byte getKeepBlockStateForClient(byte keepBlockState) {
        if (keepBlockState <= 0) {
            return keepBlockState;
        }

        if ((keepBlockState % 2) == 1) {
            return 1;
        }
        else {
            return 2;
        }
    }

    /**
     * Returns true only when starting fresh from QUEUED. In that case the stored state is advanced
     * one generation; for example, a stored 98 becomes 1. The new value is not persisted until
     * afterStartReduction.
     */
    public boolean startNewMaintenanceFromQueuedState() {
        ReduceState reduceState = props.getReduceState();
        if (reduceState == ReduceState.QUEUED) {
            keepBlockState = props.getKeepBlockState();
            keepBlockState = nextKeepState(keepBlockState);
            log.info("Starting reduction, keepBlockState={}", keepBlockState);
            return true;
        }
        else {
            // When resuming, the stored state is reused as is and must pass
            // BlockRecord.isKeepState, or a DebugRuntimeException is thrown.
            keepBlockState = props.getKeepBlockState();
            log.info("Resuming reduction, keepBlockState={}", keepBlockState);
            if (BlockRecord.isKeepState(keepBlockState) == false) {
                throw new DebugRuntimeException("INVALID keepBlockState=" + keepBlockState + ", archiveGuid=" + archiveGuid);
            }
            return false;
        }
    }

    public void setKeepBlockState(byte keepBlockState) throws IOException {
        this.keepBlockState = keepBlockState;
        props.setKeepBlockState(this.keepBlockState).store();
    }

    public void setKeepBlockStateFromReductionTx(byte keepBlockState) throws IOException {
        // NOTE doesn't check to verify the file's version matches what the maint job is currently processing.
        if ((this.keepBlockState % 2) != (keepBlockState % 2)) {
            // On a parity mismatch the job's own state moves one step, never jumping to the
            // incoming value. For example, a current 4 with an incoming 5 becomes 5, and with an
            // incoming 6 it stays 4.
            this.keepBlockState = nextKeepState(this.keepBlockState);
        }

        props.setKeepBlockState(this.keepBlockState).store();
    }

    /**
     * Cycles 1 to 98: 97 gives 98, 98 wraps to 1, and 0 gives 1.
     */
    public byte nextKeepState(byte keepBlockState) {
        return (byte) ((keepBlockState % MAX_KEEP_BLOCK_STATE) + 1);
    }

    /**
     * Inverse of nextKeepState, so 1 and anything at or below it give 98.
     */
    public byte prevKeepState(byte keepBlockState) {
        if (keepBlockState <= 1) {
            return MAX_KEEP_BLOCK_STATE;
        }
        else {
            return (byte) (keepBlockState - 1);
        }
    }

    /**
     * Only blocks marked with the immediately previous generation are prunable. The current
     * generation and 0 are kept, and any other marking is kept but logged. For example, with state
     * 1, blocks marked 98 are pruned.
     */
    public boolean canPruneBlock(byte blocksKeepBlockState) {
        if (blocksKeepBlockState == keepBlockState) {
            return false;
        }

        if (blocksKeepBlockState == prevKeepState(keepBlockState)) {
            return true;
        }

        if (blocksKeepBlockState == 0) {
            return false;
        }

        keepStateLogger.warn(archiveGuid.asPrimitive(), "Block marking has skipped blocks; " + "keepBlockState={}, blocksKeepBlockState={}, archiveGuid={}", keepBlockState, blocksKeepBlockState, archiveGuid);
        return false;
    }

    /**
     * Returns a live view: each call reads this object's current keepBlockState, so later changes
     * are seen by the returned function.
     */
    public IBlockManifest.ICanRemoveReductionBlockFn getCanRemoveReductionBlockFn() {
        return new IBlockManifest.ICanRemoveReductionBlockFn() {

            @Override
            public boolean canRemove(byte blocksKeepBlockState) {
                return canPruneBlock(blocksKeepBlockState);
            }

            @Override
            public byte getCurrentState() {
                return getKeepBlockState();
            }

            public String toString() {
                return "keepBlockState=" + getKeepBlockState();
            }
        };
    }

    public int getNumBadFiles() {
        return numBadFiles;
    }

    public MaintenanceJobState setNumBadFiles(int numBadFiles) {
        this.numBadFiles = numBadFiles;
        return this;
    }

    public MaintenanceJobState incrementNumBadFiles() {
        this.numBadFiles++;
        return this;
    }

    public long getSizeBlocksFailedVerify() {
        return sizeBlocksFailedVerify;
    }

    public MaintenanceJobState setSizeBlocksFailedVerify(long sizeBlocksFailedVerify) {
        this.sizeBlocksFailedVerify = sizeBlocksFailedVerify;
        return this;
    }

    public MaintenanceJobState incrementSizeBlocksFailedVerify(long deltaSize) {
        this.sizeBlocksFailedVerify += deltaSize;
        return this;
    }

    public long getNumBlocksFailedVerify() {
        return numBlocksFailedVerify;
    }

    public MaintenanceJobState setNumBlocksFailedVerify(long numBlocksFailedVerify) {
        this.numBlocksFailedVerify = numBlocksFailedVerify;
        return this;
    }

    public MaintenanceJobState incrementNumBlocksFailedVerify(long deltaNum) {
        this.numBlocksFailedVerify += deltaNum;
        return this;
    }
}
