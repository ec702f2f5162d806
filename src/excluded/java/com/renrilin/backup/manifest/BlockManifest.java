/*
 * Keeps a record file that maps each block number to the position of its data in the block data
 * file plus a one-byte state, where record number equals block number minus initialBlockNumber.
 * Records are appended only in strict block order. addExistingBlockRecord pads gaps with removed
 * records and drops blocks older than the last one. Removal overwrites a record in place with -2
 * markers and notifies the optional handler. Writing a record means first filling the shared
 * writeRecordBuffer and then calling a superclass write, so those two steps must stay together;
 * the class also offers reduction by state, MD5 checksums over all records and CSV dumps.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.AllocatedRecordFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockManifest extends AllocatedRecordFile implements IBlockManifest {

    private final static Logger log = Logger.getLogger(BlockManifest.class.getName());

    private final static String CSV_EXT = ".csv";

    private final static int BDF_POSITION_SIZE = Long.SIZE / 8; // long (8 bytes)
    private final static int STATE_SIZE = 1; // byte

    /**
     * Nine bytes per record: the 8-byte BDF position at offset 0 and the state byte at offset 8
     * (STATE_COL).
     */
    public final static int RECORD_SIZE = BDF_POSITION_SIZE + STATE_SIZE;

    private final static int BDF_POS_COL = 0; // bdfPosition on disk
    private final static int STATE_COL = BDF_POS_COL + BDF_POSITION_SIZE;

    /**
     * Passed to the superclass as the header size.
     */
    public final static int BMF_HEADER_SIZE = 256;

    /**
     * Passed as allocateSize to the superclass by the public constructor.
     */
    private final static int ALLOCATE_SIZE = 90000;

    /**
     * Upper bound checked only when fillGap pads a gap; a gap that would reach it throws
     * DebugRuntimeException.
     */
    static final long MAX_NUMBER_OF_RECORDS = 165000000L;

    /**
     * Block number held by record 0; every block-to-record conversion subtracts it, so block
     * numbers below it are rejected when adding.
     */
    private final long initialBlockNumber;
    /**
     * Optional listener told of removals; while null, removals are not reported.
     */
    private IBlockManifestHandler handler;

    /**
     * Incremented by fillGap for each dropped block and cleared in cleanup; toString shows it only
     * when nonzero.
     */
    private long numSkipped; // number of skipped blocks for debugging block number issues

    public BlockManifest(String path, long initialBlockNumber) {
        this(path, ALLOCATE_SIZE, RECORD_SIZE, initialBlockNumber);
    }

    /**
     * Lets subclasses choose a different record size and allocation size; the header size is
     * always BMF_HEADER_SIZE.
     */
    protected BlockManifest(String path, int allocateSize, int recordSize, long initialBlockNumber) {
        super(path, recordSize, allocateSize, BMF_HEADER_SIZE);
        this.initialBlockNumber = initialBlockNumber;
    }

    @Override
    protected void cleanup() {
        // Clears the skip counter along with the superclass state, so a reused manifest starts
        // counting from zero.
        super.cleanup();
        numSkipped = 0;
    }

    public long getNumSkipped() {
        return numSkipped;
    }

    public final long getInitialBlockNumber() {
        return initialBlockNumber;
    }

    public void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Re-runs init(), which here only delegates to the superclass.
        init();
    }

    @Override
    public synchronized void resetBlockNumber() throws IOException {
        // nothing to do
    }

    @Override
    protected void init() throws IOException {
        super.init();
    }

    public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {

        // Example: with initialBlockNumber 0 and an empty manifest, a first record for block 1
        // first appends a removed record for block 0, making getNextBlockNum() 1 so block 1 is
        // accepted.
        long blockNumber = blockRecord.getBlockNumber();

        // do something with block zero now, since we don't start counting blocks at 0
        if (blockNumber == 1 && !containsBlock(0) && getInitialBlockNumber() == 0) {
            // putting block 0 down as removed for legacy clients which started incrementing all blocks above 1
            addBlockRecord(newRemovedRecord(0));
            log.info("Block number 0 added. " + this);
        }

        // The buffer is filled only after the optional block-0 insert above, because that
        // recursive call fills and writes the same writeRecordBuffer and would overwrite this
        // record's bytes.
        writeRecordBuffer.clear();
        // NOTE: Changing BlockRecord layout affects other classes in the code.
        writeRecordBuffer.putLong(blockRecord.getBdfPosition());
        writeRecordBuffer.put(blockRecord.getState());
        // Flipping limits the buffer to the 9 bytes just put, starting at position 0, for the
        // superclass write.
        writeRecordBuffer.flip();

        addBlockRecord(blockNumber);
    }

    /**
     * Used for existing data: gaps before blockRecord are padded with removed records, and a block
     * number below the last one is logged, counted in numSkipped and dropped without an exception.
     */
    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        try {
            fillGap(blockRecord);
            addBlockRecord(blockRecord);
        } catch (SkipInvalid e) {
            // swallow
        }
    }

    /**
     * Throws SkipInvalid when blockNumber is below the last block number; otherwise appends
     * removed records for every number strictly between the last block and blockNumber. Example:
     * last block 10 and blockNumber 14 give diff 4, so blocks 11, 12 and 13 are added as removed;
     * a diff of 0 or 1 adds nothing.
     */
    private final void fillGap(BlockRecord blockRecord) throws SkipInvalid, IOException {

        long blockNumber = blockRecord.getBlockNumber();

        long lastBlockNumber = getLastBlockNum();
        if (blockNumber < lastBlockNumber) {
            log.warning("INVALID EXISTING BLOCK NUMBER!!! Skipping! " + blockRecord + ", lastBlockNumber="
                    + lastBlockNumber + ", " + this);
            numSkipped++;
            throw new SkipInvalid();
        }

        long diff = blockNumber - lastBlockNumber; // difference between new and last block
        if (diff > 1) {
            // Checked before any padding is written, so an oversized gap leaves the manifest
            // unchanged.
            if (getNumRecords() + diff >= MAX_NUMBER_OF_RECORDS) { throw new DebugRuntimeException(
                    "MAX NUMBER OF RECORDS EXCEEDED!!! - " + "blockNumber=" + blockNumber + ", lastBlockNumber="
                            + lastBlockNumber + ", diff=" + diff + ", " + this); }
            if (log.isLoggable(Level.FINER)) {
                log.finer("Filling block record gap - " + "blockNumber=" + blockNumber + ", lastBlockNumber="
                        + lastBlockNumber + ", diff=" + diff + ", " + this);
            }
            for (long i = 1; i < diff; ++i) {
                // We don't have the blockRecord for this block, just mark these as removed
                long removedBlockNumber = lastBlockNumber + i;
                addBlockRecord(newRemovedRecord(removedBlockNumber));
            }
        }
    }

    /**
     * Overridable factory for the filler records used by fillGap and the block-0 insert.
     */
    protected BlockRecord newRemovedRecord(long blockNumber) throws IOException {
        return BlockRecord.newRemovedBlock(blockNumber);
    }

    /**
     * Writes the record already prepared in writeRecordBuffer at the end of the file after
     * validating blockNumber; callers must fill and flip the buffer first.
     */
    protected final void addBlockRecord(long blockNumber) throws IOException {

        if (blockNumber < initialBlockNumber) { throw new DebugRuntimeException(
                "INVALID BLOCK NUMBER!!! TOO SMALL! - " + "blockNumber=" + blockNumber + ", "
                        + this); }

        // Numbers below 1 are accepted only for block 0 as the very first record; a negative
        // number, or block 0 when records exist, throws.
        if (blockNumber < 1) {
            if (blockNumber != 0 || getNumRecords() != 0) { throw new DebugRuntimeException(
                    "INVALID BLOCK NUMBER!!! - " + "blockNumber=" + blockNumber + ", " + this); }
            log.info("Allowing blockNumber=0 for legacy support. " + this);
        }

        // Blocks must arrive contiguously: with initialBlockNumber 5 and 3 records, the only
        // accepted number is 8.
        if (blockNumber == getNextBlockNum()) {
            super.writeRecordAtEnd(); // writeRecordBuffer set BEFORE this call
        } else {
            // We expect the block to always be in the correct order
            throw new DebugRuntimeException("BLOCK OUT OF ORDER, INVALID!!! - " + "blockNumber=" + blockNumber
                    + ", nextBlockNum=" + getNextBlockNum() + ", " + this);
        }
    }

    /**
     * Converts to a record number; numbers outside the stored range make remove return false
     * without writing.
     */
    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        long recordNum = getRecordNumberFromBlockNumber(blockNumber);
        return removeBlockForRecordNumber(recordNum);
    }

    public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        boolean removed = remove(recordNumber);
        // The handler gets the block number, converted back from the record number, only when a
        // record was actually overwritten.
        if (removed && handler != null) {
            handler.blockRemoved(getBlockNumberFromRecordNumber(recordNumber));
        }
        return removed;
    }

    /**
     * Marks a record removed in place by writing -2 as the BDF position and -2 as the state; the
     * record stays, so later blocks keep their record numbers.
     */
    protected boolean remove(long recordNum) throws IOException {
        if (recordNum < 0 || recordNum >= numRecords) { return false; }
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition > -1) { // perhaps assert here
            writeRecordBuffer.clear();
            writeRecordBuffer.putLong(-2); // bdfPosition to mark as removed
            writeRecordBuffer.put((byte) -2); // state (REMOVED)
            writeRecordBuffer.flip();
            super.writeRecordAtPosition(recordPosition);
            return true;
        }
        return false;
    }

    /**
     * Overwrites only the state byte at offset STATE_COL, leaving the BDF position untouched;
     * returns false for record numbers outside 0 to numRecords - 1.
     */
    protected synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
        if (recordNum < 0 || recordNum >= numRecords) { return false; }
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition > -1) { // perhaps assert here
            super.write(recordPosition + STATE_COL, state);
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for record numbers out of range, so callers cannot tell that case from a stored
     * state of 0.
     */
    protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
        if (recordNum < 0 || recordNum >= numRecords) { return 0; }
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition > -1) { // perhaps assert here
            return super.get(recordPosition + STATE_COL);
        }
        return 0;
    }

    /**
     * A negative bdfPosition throws before the range check, even for a missing record; otherwise
     * only the 8-byte position at offset 0 is overwritten.
     */
    synchronized boolean setBdfPostionForRecordNumber(long recordNum, long bdfPosition) throws IOException {
        if (bdfPosition < 0) { throw new DebugRuntimeException("INVALID BDF POSITION!!! bdfPosition=" + bdfPosition
                + ", " + this); }

        if (recordNum < 0 || recordNum >= numRecords) { return false; }
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition > -1) { // perhaps assert here
            super.writeLong(recordPosition + BDF_POS_COL, bdfPosition);
            return true;
        }
        return false;
    }

    /**
     * Checks whether the manifest holds a record for the specified block number.
     *
     * @param blockNumber
     * @return true if a record exists for the specified blockNumber
     * @throws IOException
     */
    public final synchronized boolean containsBlock(long blockNumber) throws IOException {
        return containsRecordNumber(getRecordNumberFromBlockNumber(blockNumber));
    }

    /**
     * Returns null rather than throwing when the block number maps outside the stored records,
     * including numbers below initialBlockNumber. Not synchronized itself; getBlockRecord is the
     * synchronized entry point.
     */
    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        long recordNum = getRecordNumberFromBlockNumber(blockNum);
        if (recordNum < 0 || recordNum >= numRecords) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("BlockNumber NOT FOUND, invalid record number blockNum=" + blockNum + ", recordNum="
                        + recordNum + ", " + this);
            }
            return null;
        }
        BlockRecord blockRecord = getBlockRecordForRecordNum(recordNum);
        if (blockNum != blockRecord.getBlockNumber()) { throw new DebugRuntimeException(
                "UNEXPECTED block record! blockNum=" + blockNum + ", "
                        + blockRecord + ", " + this); }
        return blockRecord;
    }

    public final synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        return getBlockRecordIndex(blockNum);
    }

    /**
     * Decodes a record in the order it was written, a long then a byte; the block number is not
     * stored but computed from recordNum.
     */
    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        if (recordNum < 0 || recordNum >= numRecords) { throw new DebugRuntimeException(
                "INVALID RECORD NUMBER recordNum="
                        + recordNum + ", " + this); }
        ByteBuffer record = getRecord(recordNum);

        // NOTE: Changing BlockRecord layout affects other classes in the code.
        long bdfPos = record.getLong();
        byte state = record.get();

        long blockNumber = getBlockNumberFromRecordNumber(recordNum);
        return new BlockRecord(blockNumber, bdfPos, state);
    }

    public final synchronized long verify(ProgressControl control) throws IOException {
        return BlockManifestVerify.verify(this, control);
    }

    /**
     * Truncates all records after the specified blockNumber.
     *
     * @param blockNumber
     * @throws IOException
     */
    public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        // Truncates from the record of blockNumber + 1, keeping blockNumber itself. Example:
        // initialBlockNumber 0 and blockNumber 9 truncate from record 10, leaving records 0 to 9.
        super.truncateRecordsFromRecordNum(getRecordNumberFromBlockNumber(blockNumber + 1));
    }

    /**
     * Returns the last block number in the manifest.
     *
     * @return the last blockNumber in the manifest
     * @throws IOException
     */
    public final synchronized long getLastBlockNum() throws IOException {
        // With no records this is initialBlockNumber - 1, e.g. -1 when initialBlockNumber is 0.
        return initialBlockNumber + getNumRecords() - 1;
    }

    /**
     * Returns the next block number.
     *
     * @return the next block number which is one past the last block in the manifest, or 0 if there is none
     * @throws IOException
     */
    public final synchronized long getNextBlockNum() throws IOException {
        long lastBlockNum = getLastBlockNum();
        // An empty manifest with initialBlockNumber 0 gives -1 here, mapped to 0; with
        // initialBlockNumber 5 and no records the result is 5.
        if (lastBlockNum < 0) { return 0; }
        return lastBlockNum + 1;
    }

    protected final long getBlockNumberFromRecordNumber(long recordNumber) {
        return initialBlockNumber + recordNumber;
    }

    protected final long getRecordNumberFromBlockNumber(long blockNumber) {
        return blockNumber - initialBlockNumber;
    }

    /**
     * Decodes every record, so the cost grows linearly with the manifest size.
     */
    public final synchronized long getNumberOfNonRemovedRecords() throws IOException {
        int total = 0;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            BlockRecord block = getBlockRecordForRecordNum(recordNum);
            if (!block.isRemoved()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Generates an MD5 checksum over all records in the BMF.
     * 
     * @return value of MD5 checksum
     * @throws IOException
     */
    public final synchronized byte[] generateChecksum() throws IOException {
        return generateChecksum(getNumRecords());
    }

    /**
     * The record count is taken once, so the digest covers exactly the records present at the
     * start.
     */
    private byte[] generateChecksum(long numRecords) throws IOException {
        MD5 md5 = new MD5();
        populateChecksum(numRecords, md5);
        return md5.getValue();
    }

    /**
     * Feeds the records into a caller-owned MD5 so the caller can combine them with other data;
     * unlike generateChecksum it is not synchronized.
     */
    public final void populateChecksum(MD5 md5) throws IOException {
        long numRecords = getNumRecords();
        populateChecksum(numRecords, md5);
    }

    private void populateChecksum(long numRecords, MD5 md5) throws IOException {
        // The backing array of each record buffer is fed to MD5 in record order, so the digest
        // depends on positions, states and record order.
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            ByteBuffer record = getRecord(recordNum);
            md5.update(record.array());
        }
    }

    /**
     * Writes the CSV beside the manifest, named by appending "." + timestamp + ".csv" to its path.
     */
    public final synchronized void dumpBMF(long timestamp) throws IOException {
        dumpBMF("." + timestamp + CSV_EXT);
    }

    public final synchronized void dumpBMF(String ext) throws IOException {
        // The File is concatenated with ext as a string, so ext is appended to the full path.
        FileOutputStream out = new FileOutputStream(getPath() + ext);
        dumpBMF(null, out);
        out.flush();
        out.close();
    }

    public final synchronized void dumpBMFToLog() throws IOException {
        dumpBMF(log, null);
    }

    /**
     * Either target may be null; each line goes to every non-null one. Progress is logged to this
     * class's logger every 100000 records, starting at record 0.
     */
    public final synchronized void dumpBMF(Logger logger, OutputStream out) throws IOException {
        log.info("Staring dumping BMF");
        Stopwatch st = new Stopwatch();
        long numRecords = getNumRecords();
        dumpHeader(logger, out);
        for (long i = 0; i < numRecords; ++i) {
            if (i % 100000 == 0) {
                log.info("... dumping BMF: " + i + "/" + numRecords);
            }
            dumpRecord(logger, out, i);
        }
        log.info("DONE dumping BMF " + st);
    }

    public void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "blockNumber,bdfPosition,state");
    }

    private void dumpRecord(Logger log, OutputStream out, long recordNum) throws IOException {
        BlockRecord block = getBlockRecordForRecordNum(recordNum);
        dump(log, out, block.toBMFRecordString());
    }

    /**
     * Lines are encoded with the platform default charset and end with a single newline.
     */
    protected final void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            out.write((line + "\n").getBytes());
        }
    }

    /**
     * Block numbers outside the stored range are ignored, since the false result of
     * setStateForRecordNumber is discarded.
     */
    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        // mark the block in the BMF so it is kept by removeReductionBlocks
        long recordNum = getRecordNumberFromBlockNumber(blockNumber);
        setStateForRecordNumber(recordNum, keepState);
    }

    /**
     * Removes each record whose state is neither keepState nor -2 or lower, one progress step per
     * record. Example with keepState 1: state 0 is removed and counted, state 1 stays, state -2 is
     * skipped and not counted.
     */
    public final synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        long numRemoved = 0;
        long numRecords = getNumRecords();
        File path = getPath();
        Stopwatch st = new Stopwatch();
        log.info("Start marking BMF for reduction. numRecords=" + numRecords + ", keepState=" + keepState + "; "
                + path);
        for (long recordNum = 0; recordNum < numRecords; ++recordNum) {
            control.increment();
            byte state = getStateForRecordNumber(recordNum);
            if (state > -2 && state != keepState) { // -2 marks an already removed record
                remove(recordNum);
                numRemoved++;
            }

            // Progress is logged every 100000 records, but not at record 0.
            if (recordNum % 100000 == 0 && recordNum > 0) {
                log.info("... marking BMF for reduction " + recordNum + "/" + numRecords + ", numRemoved="
                        + numRemoved + ", keepState=" + keepState + "; " + path);
            }
        }
        log.info("DONE marking BMF for reduction. " + "time(ms)=" + st.stop() + ", numRemoved=" + numRemoved
                + ", numRecords=" + numRecords + ", keepState=" + keepState + "; " + path);
        return numRemoved;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", initialBlockNumber = ").append(initialBlockNumber);
        // numSkipped appears only after at least one block was dropped.
        if (numSkipped > 0) {
            buffer.append(", numSkipped = ").append(numSkipped);
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Checked exception used only to leave addExistingBlockRecord from fillGap without adding the
     * record.
     */
    private static final class SkipInvalid extends Exception {
        private static final long serialVersionUID = 6572713627074243121L;
    }
}
