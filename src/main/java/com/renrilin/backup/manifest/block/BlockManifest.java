/*
 * Keeps a file of fixed-size records, one per block number, where the record number is always the
 * block number minus initialBlockNumber, so a block's position is found by subtraction with no
 * separate index. Records may only be appended in strict order: addBlockRecord has the subclass
 * serialize the record, then checks that the number is the next one and calls writeRecordAtEnd,
 * while addExistingBlockRecord first pads gaps with removed records and skips numbers already
 * present. Removal, state bytes and the reduction pass change records in place through the
 * subclass hooks getStateCol and removeBlockRecord. Shared state is initialBlockNumber, the
 * inherited numRecords, the newBlockNumber counter and numSkipped, and most public methods
 * synchronize on the instance.
 */
package com.renrilin.backup.manifest.block;

import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockManifestVerify;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.IBlockManifestHandler;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.AllocatedRecordFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IOStrategy;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Subclasses decide the record layout, and this class turns block numbers into record numbers and
 * enforces append order.
 */
public abstract class BlockManifest extends AllocatedRecordFile implements IVerifiableBlockManifest {
    private final static Logger log = LoggerFactory.getLogger(BlockManifest.class);

    private final static String CSV_EXT = ".csv";

    /**
     * Bytes reserved at the start of the file before record 0, handed to the superclass
     * constructor.
     */
    public final static int BMF_HEADER_SIZE = 256;
    // Number of records the file grows by on each allocation.
    private final static int NUM_RECORDS_PER_ALLOCATION = 10000;

    /**
     * The cap is checked only in fillGap, and only when a gap has to be padded.
     */
    public final static long MAX_NUMBER_OF_RECORDS = 165000000L;

    /**
     * Block number stored in record 0, and the base of every block/record number conversion.
     */
    private final long initialBlockNumber;
    /**
     * -1 means not yet seeded, so the next getNewBlockNum call derives its start from the last
     * block number.
     */
    private long newBlockNumber = -1;

    /**
     * Count of existing records skipped because their number was at or below the last one, cleared
     * by cleanup and shown by toString only when non-zero.
     */
    private long numSkipped;

    /**
     * Told about removals made through removeBlockForRecordNumber, and left unused while it is
     * null.
     */
    private IBlockManifestHandler handler;

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * The growth size is recordSize times 10000, so for example 32-byte records make the file grow
     * 320000 bytes at a time.
     */
    protected BlockManifest(final long initialBlockNumber, final int recordSize, final IOStrategy ioStrategy) {
        super(recordSize, recordSize * NUM_RECORDS_PER_ALLOCATION, BMF_HEADER_SIZE, ioStrategy);
        this.initialBlockNumber = initialBlockNumber;
    }

    @Override
    protected void cleanup() {
        // The superclass is cleaned up first, then the skip counter is cleared.
        super.cleanup();
        numSkipped = 0;
    }

    public final long getNumSkipped() {
        return numSkipped;
    }

    /**
     * Sets the handler that is notified when blocks are removed. May be null.
     */
    @Override
    public final void setModifiedHandler(final IBlockManifestHandler handler) {
        this.handler = handler;
    }

    /**
     * Reset this manifest by reinitializing it.
     */
    @Override
    public synchronized void reset() throws IOException {
        // newBlockNumber is not cleared here; resetNewBlockNumber does that.
        init();
    }

    private boolean isRecordNumberValid(final long recordNum) {
        // Valid record numbers are 0 up to numRecords minus one, so any number on an empty
        // manifest is invalid.
        return recordNum >= 0 && recordNum < numRecords;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Add Blocks
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Add a block record at the end of the file.
     * 
     * @param blockRecord
     *            block to add
     */
    @Override
    public final synchronized long addBlockRecord(final BlockRecord blockRecord) throws IOException {
        final long blockNumber = blockRecord.getBlockNumber();

        // - If block 1 arrives before block 0 in a manifest starting at 0, a removed record is added for block 0 first.
        if (blockNumber == 1 && !containsBlock(0) && initialBlockNumber == 0) {
            addBlockRecord(newRemovedRecord(0));
            log.info("Block number 0 added. " + this);
        }

        // Subclass serialization runs before the number check and the append at the end of the
        // file.
        serializeBlockRecord(blockRecord);
        addBlockRecord(blockNumber);
        return blockNumber;
    }

    /**
     * Add existing block record to manifest, if block number is less than last added number this will be skipped.
     * 
     * @param blockRecord
     *            block record to add
     * @throws IOException
     *             for any fatal exceptions
     */
    @Override
    public final synchronized void addExistingBlockRecord(final BlockRecord blockRecord) throws IOException {
        // fillGap either pads the gap or throws SkipInvalid, in which case nothing is appended and
        // the call returns normally.
        try {
            fillGap(blockRecord);
            addBlockRecord(blockRecord);
        } catch (SkipInvalid si) {
            // - swallowing this exception, the skip has already been logged as a warning
        }
    }

    // - Pads the gap between the last block number and the given one with removed records.
    private void fillGap(final BlockRecord blockRecord) throws SkipInvalid, IOException {
        final long blockNumber = blockRecord.getBlockNumber();
        final long lastBlockNumber = getLastBlockNum();

        // Example: with last block 5, blocks 5 or 3 are skipped and counted in numSkipped.
        if (blockNumber <= lastBlockNumber) {
            log.warn("BMF: Skipping existing block number. blockRecord={}, lastBlockNumber={}, blockManifest={}",
                    blockRecord, lastBlockNumber, this);
            numSkipped++;
            throw new SkipInvalid();
        }

        // Example: last block 5 and incoming 9 give diff 4, so removed records 6, 7 and 8 are
        // added and then 9 is appended by the caller.
        final long diff = blockNumber - lastBlockNumber;
        if (diff > 1) {
            // Checked before any padding, so exceeding the cap throws and leaves the file
            // unchanged.
            if (getNumRecords() + diff >= MAX_NUMBER_OF_RECORDS) {
                throw new BlockManifestRuntimeException(
                        "BMF: Maximum number of records exceeded. blockNumber={}, lastBlockNumber={}, diff={}, blockManifest={}",
                        blockNumber, lastBlockNumber, diff, this);
            }

            if (log.isTraceEnabled()) {
                log.trace("Filling block record gap - blockNumber=" + blockNumber + ", lastBlockNumber="
                        + lastBlockNumber + ", diff=" + diff + ", " + this);
            }

            for (long i = 1; i < diff; i++) {
                final long removedBlockNumber = lastBlockNumber + i;
                addBlockRecord(newRemovedRecord(removedBlockNumber));
            }
        }
    }

    private void addBlockRecord(final long blockNumber) throws IOException {

        // Numbers below the starting block have no record position and are rejected.
        if (blockNumber < initialBlockNumber) {
            throw new BlockManifestRuntimeException("BMF: Invalid block number. blockNumber={}, blockManifest={}",
                    blockNumber, this);
        }

        // - Block number 0 is only allowed while the BMF is still empty.
        if (blockNumber < 1) {
            // Given the check above, a number below 1 reaches here only as 0 unless
            // initialBlockNumber is negative, and 0 is accepted only as the first record.
            if (blockNumber != 0 || getNumRecords() != 0) {
                throw new BlockManifestRuntimeException("BMF: Invalid block number. blockNumber={}, blockManifest={}",
                        blockNumber, this);
            } else {
                log.info("Allowing blockNumber=0 to be added. " + this);
            }
        }

        // we append the next block onto the end of the file.
        final long nextBlockNum = getNextBlockNum();
        // Strict append order: with initialBlockNumber 100 and 3 records the last block is 102, so
        // only 103 is accepted.
        if (blockNumber == nextBlockNum) {
            super.writeRecordAtEnd();
        } else {
            throw new BlockManifestRuntimeException(
                    "BMF: Block out of order. blockNumber={}, nextBlockNum={}, blockManifest={}", blockNumber,
                    nextBlockNum, this);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Remove Blocks
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public final synchronized boolean removeBlock(final long blockNumber) throws IOException {
        // Block numbers outside the stored range map to invalid record numbers and the method
        // returns false.
        final long recordNum = getRecordNumberFromBlockNumber(blockNumber);
        return removeBlockForRecordNumber(recordNum);
    }

    @Override
    public final synchronized boolean removeBlockForRecordNumber(final long recordNumber) throws IOException {
        final boolean removed = remove(recordNumber);
        if (removed && handler != null) {
            // The block number is derived back from the record number so the handler gets what the
            // caller meant.
            handler.blockRemoved(getBlockNumberFromRecordNumber(recordNumber));
        }
        return removed;
    }

    /**
     * Unlike removeBlockForRecordNumber this never notifies the handler, which is the path the
     * reduction pass uses.
     */
    private boolean remove(final long recordNum) throws IOException {
        if (isRecordNumberValid(recordNum)) {
            removeBlockRecord(recordNum);
            return true;
        }
        return false;
    }

    /**
     * Sets the state of a given record number. State is manifest dependent. Returns false if the record number is
     * invalid.
     */
    public final synchronized boolean setStateForRecordNumber(final long recordNum, final byte state)
            throws IOException {
        if (isRecordNumberValid(recordNum)) {
            // Writes a single byte at the record's start plus the subclass's state column offset.
            write(getRecordPosition(recordNum) + getStateCol(), state);
            return true;
        }
        return false;
    }

    /**
     * Gets the state of a given record number. State is manifest dependent. Returns 0 if the record number is invalid.
     */
    private synchronized byte getStateForRecordNumber(final long recordNum) throws IOException {
        // Returning 0 for an invalid record lets the reduction loop treat it like any state not
        // above REMOVED.
        if (isRecordNumberValid(recordNum)) {
            return get(getRecordPosition(recordNum) + getStateCol());
        }
        return 0;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Get Blocks
    // -----------------------------------------------------------------------------------------------------------------

    public final synchronized boolean containsBlock(final long blockNumber) throws IOException {
        return containsRecordNumber(getRecordNumberFromBlockNumber(blockNumber));
    }

    /**
     * Returns the block record given the exact block number, or null if there is no such record.
     */
    @Override
    public final synchronized BlockRecord getBlockRecordIndex(final long blockNum) throws IOException {
        // Out-of-range numbers return null, while an in-range record carrying another block number
        // throws.
        final long recordNum = getRecordNumberFromBlockNumber(blockNum);

        if (isRecordNumberValid(recordNum)) {
            final BlockRecord blockRecord = getBlockRecordForRecordNum(recordNum);

            // - the stored record must carry the requested block number
            if (blockNum == blockRecord.getBlockNumber()) {
                return blockRecord;
            } else {
                throw new BlockManifestRuntimeException(
                        "BMF: Unexpected block record. blockNum={}, blockRecord={}, blockManifest={}", blockNum,
                        blockRecord, this);
            }
        } else {
            if (log.isTraceEnabled()) {
                log.trace("BMF: Block number not found, invalid record number. blockNum={}, recordNum={}, blockManifest={}",
                        blockNum, recordNum, this);
            }
        }

        return null;
    }

    /**
     * Gets block record from BMF given the blocks block number.
     */
    public final synchronized BlockRecord getBlockRecord(final long blockNum) throws IOException {
        return getBlockRecordIndex(blockNum);
    }

    @Override
    public final synchronized BlockRecord getBlockRecordFromOnlyBMF(final long blockNum) throws IOException {
        // - reads the record directly, without validating the record number
        final long recordNum = blockNum - initialBlockNumber;

        return deserializeBlockRecord(getRecord(recordNum), blockNum);
    }

    @Override
    public final synchronized BlockRecord getBlockRecordForRecordNum(final long recordNum) throws IOException {
        // Unlike getBlockRecordIndex, an invalid record number throws instead of returning null.
        if (isRecordNumberValid(recordNum)) {
            return deserializeBlockRecord(getRecord(recordNum), getBlockNumberFromRecordNumber(recordNum));
        } else {
            throw new BlockManifestRuntimeException("BMF: Invalid record number. recordNum={}, blockManifest={}",
                    recordNum, this);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Verification
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public final synchronized long verify(final boolean deep, final ProgressControl control) throws IOException {
        // Delegates to BlockManifestVerify with this manifest and the progress control.
        return BlockManifestVerify.verify(this, control);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Truncate Methods
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Removes all records in this manifest starting with blockNumber+1, which includes all records after blockNumber.
     * 
     * @param blockNumber
     *            block number
     */
    @Override
    public final synchronized void truncateAfterBlockNumber(final long blockNumber) throws IOException {
        // Example: starting at 0, truncating after block 9 removes from record 10 on, so blocks 0
        // to 9 stay.
        super.truncateRecordsFromRecordNum(getRecordNumberFromBlockNumber(blockNumber + 1));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // New Block Methods
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Gets the last block number this manifest has received.
     */
    @Override
    public final synchronized long getLastBlockNum() throws IOException {
        // An empty manifest gives initialBlockNumber minus 1: -1 when starting at 0, 99 when
        // starting at 100.
        return initialBlockNumber + getNumRecords() - 1;
    }

    /**
     * This should always be set to {@code getLastBlockNum()+1}.
     */
    @Override
    public final synchronized long getNextBlockNum() throws IOException {
        return getLastBlockNum() + 1;
    }

    @Override
    public final synchronized void resetNewBlockNumber() throws IOException {
        // Putting back the sentinel makes the next getNewBlockNum seed again from the current last
        // block number.
        newBlockNumber = -1;
    }

    /**
     * Hands out the next new block number, starting after the last block number in the manifest.
     */
    @Override
    public final synchronized long getNewBlockNum() throws IOException {
        // Once seeded, the counter moves on its own and ignores later appends until it is reset.
        if (newBlockNumber == -1) {
            final long lastBlockNum = getLastBlockNum();

            // - an empty BMF reports -1 as its last block number
            if (lastBlockNum == -1) {
                // Seeding an empty manifest that starts at 0 with 0 makes the first number handed
                // out 1, so block 0 is never handed out here.
                newBlockNumber = 0;
            } else {
                newBlockNumber = lastBlockNum;
            }
        }

        // Example: last block 41 seeds 41, so calls return 42, then 43, and so on.
        return ++newBlockNumber;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Other Methods
    // -----------------------------------------------------------------------------------------------------------------

    private long getBlockNumberFromRecordNumber(final long recordNumber) {
        return initialBlockNumber + recordNumber;
    }

    public long getRecordNumberFromBlockNumber(final long blockNumber) {
        return blockNumber - initialBlockNumber;
    }

    @Override
    public final synchronized long getNumberOfNonRemovedRecords() throws IOException {
        // Reads and deserializes every record, so the cost grows with the file size.
        long total = 0;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            BlockRecord block = getBlockRecordForRecordNum(recordNum);
            if (!block.isRemoved()) {
                total++;
            }
        }
        return total;
    }

    @Override
    public final byte[] generateChecksum() throws IOException {
        // The digest covers each record's buffer in record-number order, so the same records in
        // the same order give the same checksum.
        MD5Digest md5Digest = new MD5Digest();
        populateChecksum(md5Digest);
        return md5Digest.digest().array();
    }

    public final synchronized void populateChecksum(final MD5Digest md5Digest) throws IOException {
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            md5Digest.update(getRecord(recordNum));
        }
    }

    @Override
    public final void dumpBMF(final long timestamp) throws IOException {
        // Example: timestamp 1700 writes to the manifest path plus ".1700.csv".
        dumpBMF(".".concat(String.valueOf(timestamp)).concat(CSV_EXT));
    }

    @Override
    public final void dumpBMF(final String ext) throws IOException {
        // try-with-resources closes the stream even if a record fails to dump.
        try (FileOutputStream out = fileUtilityService.newFileOutputStream(String.valueOf(getPath()) + ext)) {
            // With a null logger the header line goes only to the stream.
            dumpBMF(null, out);
        }
    }

    /**
     * A null stream means lines reach only the logger.
     */
    public void dumpBMFToLog() throws IOException {
        dumpBMF(log, null);
    }

    private synchronized void dumpBMF(final Logger logger, final OutputStream out) throws IOException {
        log.info("Starting dumping BMF");
        Stopwatch st = new Stopwatch();
        final long numRecords = getNumRecords();

        dumpHeader(logger, out);
        for (long i = 0; i < numRecords; i++) {
            // Logs progress every 100000 records, starting with record 0.
            if (i % 100000 == 0) {
                log.info("... dumping BMF: " + i + "/" + numRecords);
            }
            final BlockRecord block = getBlockRecordForRecordNum(i);
            // Each record line goes to the class logger at debug level and to the stream when one
            // is given.
            dump(log, out, block.toBMFRecordString());
        }
        log.info("DONE dumping BMF " + st);
    }

    @Override
    public final void dumpHeader(final Logger log, final OutputStream out) throws IOException {
        dump(log, out, getCSVHeader());
    }

    private void dump(final Logger log, final OutputStream out, final String line) throws IOException {
        // Not all callers have a logger, as some pass in an OutputStream instead.
        if (log != null) {
            log.debug(line);
        }
        if (out != null) {
            // A newline ends each line, and the bytes use the platform default charset.
            out.write((line + "\n").getBytes());
        }
    }

    /**
     * Sets the keep state of the record for the given block number.
     */
    @Override
    public final synchronized void markAsKeep(final long blockNumber, final byte keepState) throws IOException {
        // The boolean result is dropped, so an out-of-range block number leaves the manifest
        // unchanged with no error.
        final long recordNum = getRecordNumberFromBlockNumber(blockNumber);
        setStateForRecordNumber(recordNum, keepState);
    }

    @Override
    public final synchronized long removeReductionBlocks(
            final IBlockManifest.ICanRemoveReductionBlockFn canRemoveReductionBlockFn, final ProgressControl control)
            throws IOException {
        long numRemoved = 0;
        long numUpdated = 0;
        final long numRecords = getNumRecords();
        final File path = getPath();
        Stopwatch st = new Stopwatch();
        log.info("Start marking BMF for reduction. numRecords=" + numRecords + ", " + canRemoveReductionBlockFn + "; "
                + path);

        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            // The progress control advances once per record, whether or not the record changes.
            control.increment();
            final byte state = getStateForRecordNumber(recordNum);
            // Only records whose state is above REMOVED are considered; already removed records
            // and invalid reads are left alone.
            if (state > BlockRecord.State.REMOVED) {
                if (canRemoveReductionBlockFn.canRemove(state)) {
                    // Goes through the private remove, so the modification handler is not told
                    // about these removals.
                    remove(recordNum);
                    numRemoved++;
                } else {
                    final byte currentState = canRemoveReductionBlockFn.getCurrentState();
                    // A record that is kept but whose state differs from the function's current
                    // state is rewritten and counted, and one already at that state is left alone.
                    if (state != currentState) {
                        setStateForRecordNumber(recordNum, currentState);
                        numUpdated++;
                    }
                }
            }

            // Progress is logged every 100000 records, leaving out record 0.
            if (recordNum % 100000 == 0 && recordNum > 0) {
                log.info("... marking FMF for reduction {}/{}, numRemoved={}, numUpdated={}, {}; {}", recordNum,
                        numRecords, numRemoved, numUpdated, canRemoveReductionBlockFn.toString(), path);
            }

        }
        log.info("DONE marking FMF for reduction. time(ms)={}, numRemoved={}, numUpdated={}, numRecords={}, {}; {}",
                st.stop(), numRemoved, numUpdated, numRecords, canRemoveReductionBlockFn.toString(), path);
        return numRemoved;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", initialBlockNumber = ").append(initialBlockNumber);
        // numSkipped is added only when something was skipped, so the usual output stays short.
        if (numSkipped > 0) {
            buffer.append(", numSkipped = ").append(numSkipped);
        }
        buffer.append("]");

        return buffer.toString();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Abstract Methods: these are implemented by subclasses
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Serializes the block record to the underlying file.
     */
    public abstract void serializeBlockRecord(BlockRecord blockRecord);

    /**
     * Deserializes a byte buffer to a Block Record. This assumes that the block number is correct,
     * {@link #getBlockNumberFromRecordNumber(long)}.
     */
    public abstract BlockRecord deserializeBlockRecord(ByteBuffer buffer, long block_id);

    /**
     * Used by both padding paths (the block 0 case and fillGap) to fill missing numbers.
     */
    public abstract BlockRecord newRemovedRecord(long blockNumber);

    /**
     * Offset of the state column within a record.
     */
    public abstract int getStateCol();

    /**
     * Called by remove only after the record number passed the range check.
     */
    public abstract void removeBlockRecord(final long recordNum) throws IOException;

    /**
     * Written as the first line of every dump.
     */
    public abstract String getCSVHeader();

    /**
     * Checked, private signal from fillGap to addExistingBlockRecord that a record was skipped,
     * never seen outside this class.
     */
    private static final class SkipInvalid extends Exception {
        private static final long serialVersionUID = 6572713627074243121L;
    }

}
