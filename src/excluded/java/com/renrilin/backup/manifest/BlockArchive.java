package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pairs a block manifest with a block data file kept in one directory. The synchronized methods
 * serialize access on this instance, so a compaction cannot interleave with adds, reads or
 * removals made through this object.
 */
public final class BlockArchive implements IBlockArchive {
    private static final Logger                     log            = Logger.getLogger(BlockArchive.class.getName());

    private final BlockManifest                     blockManifest;
    private final BlockDataFile                     blockDataFile;
    private final File                              parentPath;

    /**
     * Creates a block archive made of a block manifest and a block data file in the given directory.
     */
    public BlockArchive(String filePath, long initialBlockNumber) {
        parentPath = new File(filePath);
        // The file names are fixed, so two archives built on the same directory share the same
        // manifest and data file.
        String blockManifestPath = filePath + "/" + "cpbmf";
        String blockDataFilePath = filePath + "/" + "cpbdf";
        blockManifest = new BlockManifest(blockManifestPath, initialBlockNumber);
        blockDataFile = new BlockDataFile(blockDataFilePath);
    }

    /***************************************************************************
     * Call to register a handler for state modification events.
     * 
     * @param handler
     **************************************************************************/
    public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
        blockManifest.setModifiedHandler(handler);
    }

    /***************************************************************************
     * Opens the block manifest and block data files.
     * 
     * @return The block manifest file.
     * @throws FileNotFoundException
     * @throws FileLockException
     **************************************************************************/
    @Override
    public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        DataFile.open(blockManifest);
        DataFile.open(blockDataFile);
        // The manifest is what callers get back as the opened IDataFile. The data file stays
        // reachable only through this archive.
        return blockManifest;
    }

    /***************************************************************************
     * Closes the block manifest and block data files.
     **************************************************************************/
    public final void close() {
        DataFile.close(blockManifest);
        DataFile.close(blockDataFile);
    }

    /***************************************************************************
     * Clears all the data from the block manifest and data file.
     * 
     * @throws IOException
     **************************************************************************/
    public final void clear() throws IOException {
        blockManifest.clear();
        blockDataFile.clear();
    }

    /***************************************************************************
     * Throws exception if file is not open.
     * 
     * @throws DataFileClosedException
     **************************************************************************/
    public void checkOpen() throws DataFileClosedException {
        blockManifest.checkOpen();
        blockDataFile.checkOpen();
    }

    /***************************************************************************
     * Deletes the block manifest and data file, and the directory if it is then empty. Returns true if successful.
     **************************************************************************/
    public final boolean delete() {
        // This short-circuits, so the data file is only deleted after the manifest deletion has
        // succeeded.
        boolean filesDeleted = blockManifest.delete() && blockDataFile.delete();
        // Remove the directory if nothing is left in it
        if (FileUtility.isEmptyDirectory(parentPath)) {
            // parentPath.delete() comes first so the empty directory is removed even when a file
            // deletion already failed. The result stays false in that case.
            filesDeleted = parentPath.delete() && filesDeleted;
        }
        return filesDeleted;
    }

    /***************************************************************************
     * Returns true if the file exists on disk.
     **************************************************************************/
    public final boolean exists() {
        return blockManifest.exists() && blockDataFile.exists();
    }

    /***************************************************************************
     * Returns the parent path of the manifest and data files.
     **************************************************************************/
    public final File getPath() {
        return parentPath;
    }

    /***************************************************************************
     * Resets the block manifest.
     * 
     * @throws IOException
     **************************************************************************/
    public void reset() throws IOException {
        blockManifest.reset();
    }

    /***************************************************************************
     * Resets the block number of the block manifest.
     * 
     * @throws IOException
     **************************************************************************/
    @Override
    public void resetBlockNumber() throws IOException {
        blockManifest.resetBlockNumber();
    }

    /***************************************************************************
     * @return The length of the block manifest and data file.
     **************************************************************************/
    @Override
    public final long length() {
        // This is the sum of both on-disk sizes. A file that does not exist adds 0, as
        // File.length() does.
        return blockManifest.getPath().length() + blockDataFile.getPath().length();
    }

    /***************************************************************************
     * Returns true if the block manifest can be written to, false otherwise.
     **************************************************************************/
    @Override
    public final boolean canWrite() {
        // Only the manifest file is checked. The data file's writability does not affect the
        // result.
        return blockManifest.getPath().canWrite();
    }

    /***************************************************************************
     * Truncate the last X number of records from the end of the list.
     * 
     * @param numberToRemove The number of records to remove
     **************************************************************************/
    public final synchronized void truncateRecords(long numberToRemove) throws IOException {
        blockManifest.truncateRecords(numberToRemove);
    }

    /***************************************************************************
     * Truncates all blocks after the specified block number.
     * 
     * @throws IOException
     **************************************************************************/
    public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        blockManifest.truncateAfterBlockNumber(blockNumber);
    }

    @Override
    public long getBlockDataFileLength() {
        return blockDataFile.length();
    }

    @Override
    public final synchronized long getBlockDataFileSize() {
        return blockDataFile.getContentsSize();
    }

    /***************************************************************************
     * Returns true if the file is locked.
     **************************************************************************/
    public final boolean isLocked() {
        return blockManifest.isLocked();
    }

    /***************************************************************************
     * Adds a block to the archive.
     * 
     * @param blockRecord The block record.
     * @throws IOException
     **************************************************************************/
    public final synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        // The data file is written before the manifest. If the write throws, no manifest record is
        // added for the block.
        blockDataFile.addBackupData((BackupData) blockRecord);
        blockManifest.addBlockRecord(blockRecord);
    }

    /***************************************************************************
     * Adds an existing block record to the archive.
     * 
     * @param blockRecord
     * @throws IOException
     **************************************************************************/
    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        // add blocks back to bdf
        blockDataFile.addBackupData((BackupData) blockRecord);
        // Same order as addBlockRecord: a failed data file write leaves the manifest untouched.
        blockManifest.addExistingBlockRecord(blockRecord);
    }

    /***************************************************************************
     * Returns true if the block archive contains a block for the given block number.
     * 
     * @param blockNumber The block number.
     * @throws IOException
     **************************************************************************/
    public final synchronized boolean containsBlock(long blockNumber) throws IOException {
        return blockManifest.containsBlock(blockNumber);
    }

    /***************************************************************************
     * Generates a checksum of the block manifest.
     * 
     * @throws IOException
     * @see com.renrilin.backup.manifest.IBlockManifest#generateChecksum()
     **************************************************************************/
    @Override
    public final synchronized byte[] generateChecksum() throws IOException {
        return blockManifest.generateChecksum();
    }

    /***************************************************************************
     * Updates the value of the passed in MD5 digest with the checksum data of the block manifest.
     * 
     * @param md5 A previously intialized MD5 digest.
     * @throws IOException
     **************************************************************************/
    public final synchronized void populateChecksum(final MD5 md5) throws IOException {
        blockManifest.populateChecksum(md5);
    }

    /***************************************************************************
     * Dumps the BMF contents using the given timestamp.
     * 
     * @throws IOException
     **************************************************************************/
    public final void dumpBMF(long timestamp) throws IOException {
        blockManifest.dumpBMF(timestamp);
    }

    /***************************************************************************
     * Dumps the BMFs contents to file with the given extension.
     * 
     * @param ext The dump extension.
     * @throws IOException
     **************************************************************************/
    public final void dumpBMF(String ext) throws IOException {
        blockManifest.dumpBMF(ext);
    }

    /***************************************************************************
     * Dumps the BMFs header to the given stream or log.
     * 
     * @param log
     * @throws IOException
     **************************************************************************/
    public final void dumpHeader(Logger log, OutputStream out) throws IOException {
        blockManifest.dumpHeader(log, out);
    }

    /***************************************************************************
     * Returns the block record at the block number index. This number is NOT the record number in the manifest.
     * 
     * @param blockNum The block number
     * @return The block record for the given block number.
     * @throws IOException
     **************************************************************************/
    @Override
    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        return blockManifest.getBlockRecordIndex(blockNum);
    }

    /***************************************************************************
     * Returns the block record for the given block number.
     * 
     * @param blockNum The block number
     * @return The block record for the given block number.
     * @throws IOException If thrown while reading the file.
     **************************************************************************/
    @Override
    public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        return getBackupBlock(blockNum);
    }

    /***************************************************************************
     * Returns the block record for the given record number.
     * 
     * @param recordNum The record number
     * @return The block record for the given record number.
     * @throws IOException If thrown while reading the file.
     **************************************************************************/
    @Override
    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return getBackupBlockForRecordNum(recordNum);
    }

    /***************************************************************************
     * Returns the block for a given block number.
     * 
     * @param blockNum The block number to get.
     * @return The block for the block number. Returns null if there is no block for the block number or the block is bad.
     * @throws IOException
     **************************************************************************/
    public final synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
        // A null record means the block number is unknown to the manifest, and null is returned
        // without touching the data file.
        BlockRecord blockRecord = blockManifest.getBlockRecord(blockNum);
        if (blockRecord != null) {
            try {
                // A read can change the manifest. A block that fails to load is marked removed, so
                // a later lookup finds it removed instead of failing again.
                return blockDataFile.getBackupBlock(blockRecord);
            } catch (BlockDataFile.BadBlockException e) {
                DebugException d = new DebugException("getBackupBlock(): BadBlockException for " + blockRecord + ".  Removing block. " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
                blockManifest.removeBlock(blockNum);
                return null;
            }
        }
        return null;
    }

    /***************************************************************************
     * Returns the block for a given record number.
     * 
     * @param recordNum The record number to get.
     * @return The block for the record number. Returns a removed block if the stored block is bad.
     * @throws IOException
     **************************************************************************/
    public final synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
        try {
            // Unlike getBackupBlock, a bad block gives back a removed placeholder carrying the
            // same block number, never null. Callers walking record numbers still get one entry
            // per record.
            return blockDataFile.getBackupBlock(blockRecord);
        } catch (BlockDataFile.BadBlockException e) {
            DebugException d = new DebugException("getBackupBlockForRecordNum(): BadBlockException for " + blockRecord + ".  Removing block. " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            blockManifest.removeBlockForRecordNumber(recordNum);
            return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
        }
    }

    /***************************************************************************
     * @return The last block index. This number is NOT the last record number.
     * @throws IOException
     **************************************************************************/
    public final synchronized long getLastBlockNum() throws IOException {
        return blockManifest.getLastBlockNum();
    }

    /***************************************************************************
     * @return The next block number.
     * @throws IOException
     **************************************************************************/
    public final synchronized long getNextBlockNum() throws IOException {
        return blockManifest.getNextBlockNum();
    }

    /***************************************************************************
     * Return the number of slots.
     **************************************************************************/
    @Override
    public final synchronized long getNumSlots() {
        return blockManifest.getNumSlots();
    }

    /***************************************************************************
     * Returns the number of records in the block archive.
     **************************************************************************/
    @Override
    public final synchronized long getNumRecords() {
        return blockManifest.getNumRecords();
    }

    /***************************************************************************
     * Returns a byte array of source blocks for a range of record numbers. Each entry is 8 + 4 + 4 + 16 + 1 + 1 = 34
     * bytes.
     * 
     * @param startRecordNum The start record number
     * @param numRecords The number of records to return.
     * @return The array of SourceBlock records.
     * @throws IOException
     **************************************************************************/
    @Override
    public final synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        // Entry layout, in ByteBuffer's default big-endian order: block number (8), source length
        // (4), weak checksum (4), strong checksum (16), state (1), type (1). For example, 3
        // records give a 102-byte array. The strong checksum must be exactly 16 bytes or later
        // entries shift, or put() overflows on the last one.
        ByteBuffer buffer = ByteBuffer.allocate(34 * numRecords);
        long end = startRecordNum + numRecords;
        for (long recordNum = startRecordNum; recordNum < end; recordNum++) {
            // Reading each record can mark bad blocks as removed. Their placeholder entries are
            // still written, so the entry count always equals numRecords.
            BackupBlock bb = getBackupBlockForRecordNum(recordNum);
            buffer.putLong(bb.getBlockNumber());
            buffer.putInt(bb.getSourceLength());
            buffer.putInt(bb.getSourceWeakChecksum());
            buffer.put(bb.getSourceStrongChecksum().array());
            buffer.put(bb.getState());
            buffer.put(bb.getType());
        }
        return buffer.array();
    }

    /***************************************************************************
     * Sums the backup length of all non-removed records.
     * 
     * @throws IOException
     **************************************************************************/
    @Override
    public final synchronized long getTotalBackupLength() throws IOException {
        long total = 0;
        // The record count is re-read on every pass rather than cached.
        for (long recordNum = 0; recordNum < blockManifest.getNumRecords(); recordNum++) {
            BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
            if (!blockRecord.isRemoved()) {
                // Removed records add nothing. Only live records are read from the data file.
                int backupLength = blockDataFile.getBackupLength(blockRecord);
                total += backupLength;
            }
        }
        return total;
    }

    /***************************************************************************
     * Get the number of non-removed records.
     * 
     * @throws IOException
     **************************************************************************/
    public long getNumberOfNonRemovedRecords() throws IOException {
        return blockManifest.getNumberOfNonRemovedRecords();
    }

    /***************************************************************************
     * Loops through block records and counts number of records that can be compacted. Also validates that records are in
     * sequence of increasing BDF positions.
     * 
     * @throws IOException
     **************************************************************************/
    @Override
    public final synchronized long getNumberOfRecordsToCompact() throws IOException {
        Stopwatch st = new Stopwatch();
        long lastBdfPosition = -1;
        int numToCompact = 0;
        long numRecords = blockManifest.getNumRecords();
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            BlockRecord block = blockManifest.getBlockRecordForRecordNum(recordNum);
            // Count # to compact - already compacted entries never counted
            if (block.isRemoved() && block.getState() != -3) {
                numToCompact++;
            }
            // Confirm block positions are increasing
            long bdfPosition = block.getBdfPosition();
            // Live blocks with a position must sit at strictly increasing data file offsets.
            // compact() only moves blocks toward the start and truncates after the last one, so it
            // depends on this order. For example, positions 100, 200, 150 stop the scan at 150.
            if (!block.isRemoved() && bdfPosition > -1) {
                if (bdfPosition <= lastBdfPosition) {
                    DebugException d = new DebugException("BDF POSITION OUT OF ORDER! block=" + block + ", lastBdfPosition=" + lastBdfPosition + ", " + this);
                    log.log(Level.WARNING, d.getMessage(), d);
                    // Do not throw an exception - just cancel the compaction
                    return 0;
                }
                lastBdfPosition = bdfPosition;
            }
        }
        log.info("Done getting #records to compact (and confirming BDF position sequence). - time(ms)=" + st.stop() + ", numToCompact=" + numToCompact + ", "
                + this);
        return numToCompact;
    }

    /***************************************************************************
     * Marks a block as removed.
     * 
     * @param blockNumber The block number to remove.
     * @throws IOException
     **************************************************************************/
    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        return blockManifest.removeBlock(blockNumber);
    }

    /***************************************************************************
     * Marks the block at the given record number as removed.
     * 
     * @param recordNumber The record number to remove.
     * @throws IOException
     **************************************************************************/
    public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        return blockManifest.removeBlockForRecordNumber(recordNumber);
    }

    /***************************************************************************
     * Verifies the block manifest.
     * 
     * @throws IOException
     **************************************************************************/
    public final synchronized long verify(ProgressControl control) throws IOException {
        return blockManifest.verify(control);
    }

    /***************************************************************************
     * Gets the underlying data stored at the given block number.
     * 
     * @param blockNumber The block number.
     * @return The backup data. Returns null if the block does not exist or if the block is bad.
     * @throws IOException If thrown while reading from the block manifest.
     **************************************************************************/
    @Override
    public final synchronized BackupData getBackupData(long blockNumber) throws IOException {
        BlockRecord block = blockManifest.getBlockRecord(blockNumber);
        if (block != null) {
            try {
                return blockDataFile.getBackupData(block);
            } catch (BlockDataFile.BadBlockException e) {
                DebugException d = new DebugException("getBackupData(): BadBlockException for " + block + ".  Removing block. " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
                blockManifest.removeBlock(blockNumber);
                return null;
            }
        }
        return null;
    }

    /***************************************************************************
     * Gets the underlying data stored at the given record number.
     * 
     * @param recordNumber The record number.
     * @return The backup data. Returns a removed block if the stored block is bad.
     * @throws IOException If thrown while reading from the block manifest.
     **************************************************************************/
    @Override
    public final synchronized BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
        BlockRecord block = blockManifest.getBlockRecordForRecordNum(recordNumber);
        try {
            return blockDataFile.getBackupData(block);
        } catch (BlockDataFile.BadBlockException e) {
            DebugException d = new DebugException("getBackupDataForRecordNumber(): BadBlockException for " + block + ".  Removing block. " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            blockManifest.removeBlockForRecordNumber(recordNumber);
            return BackupData.newRemovedBlock(block.getBlockNumber());
        }
    }

    /***************************************************************************
     * Moves the blocks that have not been removed towards the beginning of the data file to fill the holes left by
     * removed blocks, then truncates the data file.
     * 
     * @param compactRule The compact rule which determines whether the backup block archive needs to be compacted
     *        (defragmented).
     * @throws IOException
     **************************************************************************/
    @Override
    public final synchronized void compact(CompactBlocksRule compactRule, CompactStats stats, ProgressControl control) throws ControlException, IOException {
        // The rule may itself call getNumberOfRecordsToCompact(), which also verifies the data
        // file position order before anything is moved.
        boolean shouldCompact = compactRule.shouldCompact(this, stats);
        if (!shouldCompact) {
            log.finer("COMPACT:: Should compact is false, skipping. compactRule=" + compactRule + ", " + this);
            // Adjust the # completed for this step - the step updated the # expected, but we didn't run
            if (control instanceof ArchiveMaintenanceJob.Step4ProgressControl) {
                ((ArchiveMaintenanceJob.Step4ProgressControl) control).adjustNumCompleted(getNumRecords());
            }
            return;
        }
        MD5 md5 = new MD5();
        // Captured before any move so bytesRemoved can be computed after truncation.
        long originalDataSize = blockDataFile.getDataSize();
        long originalContentsSize = blockDataFile.getContentsSize();
        log.info("COMPACT:: START compactRule=" + compactRule + ", " + this);
        Stopwatch st = new Stopwatch();
        // Blocks are packed starting right after the data file header. With no live blocks at all,
        // the file is truncated back to just the header.
        long endOfLast = blockDataFile.getHeaderSize();
        long numRecords = getNumRecords();
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            control.increment();
            // check() may throw ControlException and abort the pass partway. Blocks moved so far
            // already have their new manifest positions, but the data file is not truncated.
            control.check();
            // Count records as completed
            stats.appendNumBlocksCompleted(1);
            // A bad block is marked removed here and comes back as a removed placeholder, which
            // takes the else branch below.
            BackupData block = getBackupDataForRecordNumber(recordNum);
            long bdfPosition = block.getBdfPosition();
            // The else branch below is taken both for removed records and for records with no data
            // file position.
            if (!block.isRemoved() && bdfPosition > -1) { // Backup record
                if (compactRule.isChecksumBlocks()) {
                    md5.init();
                    md5.update(block.getDataBuffer().array());
                    // The MD5 of the whole data buffer must equal the stored backup checksum.
                    boolean valid = ByteArray.equals(block.getBackupChecksum().array(), md5.getValue());
                    if (!valid) {
                        log.warning("BLOCK INVALID! Removing - block=" + block + ", " + this);
                        removeBlockForRecordNumber(recordNum);
                        stats.appendNumBlocksFailedChecksum(1);
                        // The failed block's space is not added to endOfLast, so the following
                        // blocks can move into it.
                        continue;
                    }
                }
                // Move block towards beginning of BDF to remove "holes" or "scrap"; a stored block takes its backup
                // length plus 53 bytes
                int spaceNeeded = 53 + block.getBackupLength();
                // A block moves only when the whole block fits in the gap before its current
                // position. The new copy then never overlaps the old bytes. The old copy stays
                // intact, and the manifest keeps pointing at it until the write has finished. For
                // example, with endOfLast=500, bdfPosition=2000 and spaceNeeded=1053, the hole of
                // 1500 is large enough, so the block moves to 500 and endOfLast becomes 1553. With
                // a hole of 800 the block stays at 2000 and endOfLast becomes 3053.
                long hole = bdfPosition - endOfLast;
                if (hole >= spaceNeeded) {
                    // Store data at beginning of hole
                    bdfPosition = endOfLast;
                    // The data is written before the manifest position is updated. A failure in
                    // between leaves the manifest pointing at the old, still valid copy.
                    blockDataFile.storeBackupData(block, bdfPosition);
                    blockManifest.setBdfPostionForRecordNumber(recordNum, bdfPosition);
                }
                // Update pointer to next available position at end of block
                endOfLast = bdfPosition + spaceNeeded;
            } // Removed record - its space is dropped
            else {
                // Count removed records that were not already compacted
                if (block.getState() != -3) {
                    stats.appendNumBlocksCompacted(1);
                    // Mark the record as compacted
                    blockManifest.setStateForRecordNumber(recordNum, (byte) -3);
                }
            }
        }
        // Truncate file to drop the space after the last block
        blockDataFile.truncate(endOfLast);

        // Store stats
        long bytesRemoved = originalContentsSize - blockDataFile.getContentsSize();
        stats.appendBytesRemoved(bytesRemoved);
        log.info("COMPACT:: DONE time(ms)=" + st.stop() + ", bytesRemoved=" + bytesRemoved + "; " + "BDF truncated to endOfLast=" + endOfLast + ", " + "originalDataSize="
                + originalDataSize + ", originalContentsSize=" + originalContentsSize + ", " + "stats=" + stats + ", " + this);

    }

    /***************************************************************************
     * Marks a block with the given keep state.
     **************************************************************************/
    @Override
    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        blockManifest.markAsKeep(blockNumber, keepState);
    }

    /***************************************************************************
     * Removes blocks as part of block reduction.
     * 
     * @param keepState
     * @throws IOException
     **************************************************************************/
    @Override
    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        return blockManifest.removeReductionBlocks(keepState, control);
    }

    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockArchive[");
        buffer.append("blockManifest = ").append(blockManifest);
        buffer.append(", blockDataFile = ").append(blockDataFile);
        buffer.append("]");
        return buffer.toString();
    }

    /***************************************************************************
     * Base class for compacting rule.
     **************************************************************************/
    public static abstract class ACompactRule implements CompactBlocksRule {
        /**
         * Checksum verification during compaction is on unless a caller turns it off.
         */
        private boolean checksumBlocks = true;

        /***********************************************************************
         * Whether to check the checksum of the blocks while compacting.
         **********************************************************************/
        public boolean isChecksumBlocks() {
            return checksumBlocks;
        }

        /***********************************************************************
         * Whether to check the checksum of the blocks while compacting.
         **********************************************************************/
        public void setChecksumBlocks(boolean checksumBlocks) {
            this.checksumBlocks = checksumBlocks;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
            buffer.append("checksumBlocks = ").append(checksumBlocks);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /***************************************************************************
     * Compacts whenever there is anything to compact.
     **************************************************************************/
    public final static class CompactBlocksNowRule extends CompactBlocksPercentScrapRule {

        public CompactBlocksNowRule() {
            // The scrap ratio is compared with a strict greater-than, so 0 allows compaction
            // whenever at least one record is waiting to be compacted.
            super(0);
        }
    }

    /***************************************************************************
     * Defines a rule that compacts the backup block archive if the number of blocks to remove is greater than X percent.
     **************************************************************************/
    public static class CompactBlocksPercentScrapRule extends ACompactRule {
        /**
         * A fraction from 0.0 to 1.0, compared against MathUtils.getRatio(numToCompact,
         * numRecords).
         */
        private double percentScrapAllowed;

        /***********************************************************************
         * @param percentScrapAllowed 0.0 to 1.0
         **********************************************************************/
        public CompactBlocksPercentScrapRule(double percentScrapAllowed) {
            this.percentScrapAllowed = percentScrapAllowed;
        }

        /***********************************************************************
         * Counts the number of records to compact and compares it to numRecords to get a percent scrap. Compact rule
         * passes if there is something to compact and percent scrap is > percent allowed.
         **********************************************************************/
        @Override
        public boolean shouldCompact(IBlockArchive blockArchive, CompactStats stats) throws IOException {
            // An empty archive never compacts, and no stats are recorded for it.
            long numRecords = blockArchive.getNumRecords();
            if (numRecords > 0) {
                Stopwatch st = new Stopwatch();
                long numToCompact = blockArchive.getNumberOfRecordsToCompact();
                double percentScrap = MathUtils.getRatio(numToCompact, numRecords);
                // Both conditions must hold. For example, with 1000 records and 50 to compact, the
                // ratio is 0.05. An allowance of 0.05 does not compact, because the comparison is
                // strict, while 0.04 does. A count of 0, which is also returned for out-of-order
                // positions, never compacts.
                boolean compact = (numToCompact > 0 && percentScrap > percentScrapAllowed);
                // Record the blocks still left to compact when not compacting now
                if (!compact) {
                    // The pending count is recorded only when the rule declines. When it compacts,
                    // compact() records its own counts.
                    stats.appendNumBlocksToCompact(numToCompact);
                }
                log.info("COMPACT:: RULE: time(ms)=" + st.stop() + ", compact=" + compact + ", percentScrap=" + percentScrap + ", percentScrapAllowed="
                        + percentScrapAllowed + ", numRecords=" + numRecords + ", numToCompact=" + numToCompact + ", " + blockArchive.getPath());
                return compact;
            }
            log.info("COMPACT:: RULE: No records, don't compact. " + blockArchive.getPath());
            return false;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString());
            buffer.append(", percentScrapAllowed = ").append(percentScrapAllowed);
            buffer.append("]");
            return buffer.toString();
        }
    }

}
