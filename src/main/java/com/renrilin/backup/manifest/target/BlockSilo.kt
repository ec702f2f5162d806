package com.renrilin.backup.manifest.target

import com.renrilin.backup.manifest.BackupBlock
import com.renrilin.backup.manifest.BadBlockException
import com.renrilin.backup.manifest.BlockArchiveCompactInfo
import com.renrilin.backup.manifest.BlockManifestVerify
import com.renrilin.backup.manifest.BlockRecord
import com.renrilin.backup.manifest.CompactStats
import com.renrilin.backup.manifest.IBlockManifest
import com.renrilin.backup.manifest.IBlockManifestHandler
import com.renrilin.backup.manifest.IBlockSilo
import com.renrilin.backup.manifest.IBlockValidator
import com.renrilin.backup.manifest.ICompactBlocksRule
import com.renrilin.backup.manifest.block.BlockDataFile
import com.renrilin.backup.manifest.block.IVerifiableBlockManifest
import com.renrilin.backup.manifest.maintenance.IBaseArchiveMaintenanceJob
import com.renrilin.backup.manifest.maintenance.MaintenanceJobState
import com.renrilin.backup.save.BackupData
import com.renrilin.crypto.SecureRandomUtil
import com.renrilin.exception.DebugException
import com.renrilin.hash.MD5Digest
import com.renrilin.io.DataFile
import com.renrilin.io.FileUtilityService
import com.renrilin.io.IBlockCache
import com.renrilin.io.IDataFile
import com.renrilin.io.ProgressControl
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Stopwatch

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.security.SecureRandom

/**
 * A BlockSilo holds a set of blocks and the record information about those blocks. A block silo is primarily two
 * files: a block manifest file (cpbmf), see [TargetBlockManifest], which holds information about the blocks backed up,
 * and a block data file (cpbdf), see [BlockDataFile], which holds the block data.
 *
 *
 * NOTE: BlockDataFile is the authoritative source for BackupBlock data. If a BackupBlock entry shows in a BlockManifest,
 * while it cannot be read from the BlockDataFile for any reason, it is forced into being marked as removed.
 */
class BlockSilo
/**
 * Construct a new BlockSilo
 *
 * @param parentPath          The path where the block silo files will reside.
 * @param initialBlockNumber  The starting block number for new backups in this BlockSilo
 * @param sharedBmfCache      Cache shared by block manifests, may be null.
 */
        (parentPath: String,
        initialBlockNumber: Long, sharedBmfCache: IBlockCache?) : IBlockSilo, IVerifiableBlockManifest {

    val blockManifest: TargetBlockManifest

    private val fileUtilityService = FileUtilityService()
    private val blockDataFile: BlockDataFile
    private val parentPath: File

    /**
     * Set the modified event handler.
     *
     * @param handler The event handler to be notified when the modified state changes for the block manifest.
     */
    override fun setModifiedHandler(handler: IBlockManifestHandler?) {
        blockManifest.setModifiedHandler(handler)
    }


    init {
        val blockMaifestPath = getBlockManifestPath(parentPath)
        val blockDataFilePath = getBlockDataFilePath(parentPath)
        // The manifest and data file are only constructed here. Nothing is read from disk until
        // open().
        blockManifest = TargetBlockManifest(blockMaifestPath, initialBlockNumber, sharedBmfCache)
        blockDataFile = BlockDataFile(blockDataFilePath)
        this.parentPath = fileUtilityService.newFile(parentPath)
    }


    @Throws(IOException::class)
    override fun open() :IDataFile {
        DataFile.open(blockManifest)
        DataFile.open(blockDataFile)
        return blockManifest
    }

    override fun close() {
        DataFile.close(blockManifest)
        DataFile.close(blockDataFile)
    }

    @Throws(IOException::class)
    override fun clear() {
        blockManifest.clear()
        blockDataFile.clear()
    }

    override fun checkOpen() {
        blockManifest.checkOpen()
        blockDataFile.checkOpen()
    }

    override fun delete(): Boolean {
        // `&&` short-circuits, so if the manifest can't be deleted the data file is left alone.
        var filesDeleted = blockManifest.delete() && blockDataFile.delete()
        if (fileUtilityService.isEmptyDirectory(parentPath)) {
            // parentPath.delete() goes first so the directory removal is tried even when a file
            // delete failed.
            filesDeleted = parentPath.delete() && filesDeleted
        }

        return filesDeleted
    }

    override fun exists(): Boolean {
        return blockManifest.exists() && blockDataFile.exists()
    }

    override fun getPath(): File {
        return parentPath
    }

    @Throws(IOException::class)
    override fun reset() {
        blockManifest.reset()
    }

    override fun length(): Long {
        // This is the on-disk size of both files, including any unreclaimed space in the data
        // file.
        return blockManifest.path.length() + blockDataFile.path.length()
    }

    override fun canWrite(): Boolean {
        // Only the manifest file is checked.
        return blockManifest.path.canWrite()
    }

    override fun isLocked(): Boolean {
        return blockManifest.isLocked() && blockDataFile.isLocked()
    }

    /**
     * Removes the specified number of records from the end of the block manifest
     *
     * @param numberToRemove
     */
    @Synchronized override fun truncateRecords(numberToRemove: Long) {
        blockManifest.truncateRecords(numberToRemove)
    }

    @Synchronized override fun truncateAfterBlockNumber(blockNumber: Long) {
        blockManifest.truncateAfterBlockNumber(blockNumber)
    }

    fun getBlockDataFileLength(): Long {
        return blockDataFile.length()
    }

    /**
     * The length of the user data contained in the block data file.
     *
     * @return User data within the block data file.
     */
    @get:Synchronized val blockDataFileSize: Long
        get() = blockDataFile.contentsSize

    /**
     * Add a block from the specified block record, storing its data in the block data file.
     *
     * @param blockRecord The block record to record the backup block from.
     * @return The record number that was entered for the block.
     * @throws IOException Thrown if any issues arise writing/reading the data.
     */
    @Synchronized
    @Throws(IOException::class)
    override fun addBlockRecord(blockRecord: BlockRecord): Long {
        // This throws ClassCastException unless the record is also BackupData. The data is written
        // before the manifest entry, so a failed data write leaves no record behind.
        val blockData = blockRecord as BackupData
        blockDataFile.addBackupData(blockData)
        return blockManifest.addBlockRecord(blockRecord)
    }

    /**
     * Add an existing block record to this manifest.
     */
    @Synchronized
    @Throws(IOException::class)
    override fun addExistingBlockRecord(blockRecord: BlockRecord) {
        // Same order as addBlockRecord: data first, then the manifest entry.
        blockDataFile.addBackupData(blockRecord as BackupData)
        blockManifest.addExistingBlockRecord(blockRecord)
    }

    /**
     * Check if the manifest currently contains a given record.
     *
     * @param blockNumber The block to check for.
     * @return True if the block is known.
     */
    @Synchronized override fun containsBlock(blockNumber: Long): Boolean {
        return blockManifest.containsBlock(blockNumber)
    }

    /**
     * Generate a checksum for from all fields of our block manifest.
     *
     * @return The checksum of the block manifest.
     */
    @Synchronized override fun generateChecksum(): ByteArray {
        return blockManifest.generateChecksum()!!
    }

    /**
     * Have the block record populate an existing checksum.
     *
     * @param md5 The MD5 Digest object to populate.
     */
    @Synchronized
    override fun populateChecksum(md5: MD5Digest) {
        blockManifest.populateChecksum(md5)
    }

    /**
     * Dump the BMF Contents to file.
     */
    override fun dumpBMF(timestamp: Long) {
        blockManifest.dumpBMF(timestamp)
    }

    override fun dumpBMF(ext: String) {
        blockManifest.dumpBMF(ext)
    }

    override fun dumpHeader(log: Logger?, out: OutputStream?) {
        blockManifest.dumpHeader(log, out)
    }

    /**
     * Gets the block record at a particular record index within the manifest.
     *
     * @param blockNum The block number to get the record of.
     * @return The record at the specified block number.
     */
    override fun getBlockRecordIndex(blockNum: Long): BlockRecord? {
        return blockManifest.getBlockRecordIndex(blockNum)
    }

    /**
     * Gets the block record object with the specified block number.
     *
     * @param blockNum The block number to fetch.
     * @return The block record with the given number.
     * @throws IOException        Thrown if the block could not be read.
     * @throws NullPointerException Thrown if the block is not known.
     */
    @Synchronized
    @Throws(IOException::class)
    override fun getBlockRecord(blockNum: Long): BlockRecord {
        val backupBlock = getBackupBlock(blockNum)
        // Throws NullPointerException when the block is unknown or its data is unreadable. In the
        // unreadable case the block has already been marked removed by then.
        return backupBlock!!
    }

    /**
     * Retrieve the block record at a given record number.
     *
     * @param recordNum Record number of the block record to retrieve.
     * @return The block record at the given record number
     */
    @Synchronized
    override fun getBlockRecordForRecordNum(recordNum: Long): BlockRecord {
        return getBackupBlockForRecordNum(recordNum)
    }

    /**
     * Get a BackupBlock Contents by the given block number. Removing any invalid block data.
     *
     * @param blockNum BlockNumber to fetch.
     * @return BackupBlock populated with the contents at the fetched block number, or null if it could not be read
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBackupBlock(blockNum: Long): BackupBlock? {
        // The public form always marks unreadable blocks removed, which keeps the manifest in line
        // with the data file.
        return getBackupBlock(blockNum, true)
    }

    /**
     * Get a BackupBlock Contents by the given block number.
     *
     * @param blockNum     BlockNumber to fetch.
     * @param removeInvalidBlocks True if we should mark a block invalid, if the data cannot be read.
     * @return BackupBlock populated with the contents at the fetched block number
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    private fun getBackupBlock(blockNum: Long, removeInvalidBlocks: Boolean): BackupBlock? {
        val blockRecord = blockManifest.getBlockRecord(blockNum)
        if (blockRecord != null) {
            try {
                return blockDataFile.getBackupBlock(blockRecord)
            } catch (e: BadBlockException) {
                // Null is returned both for an unknown block and for a bad one. Only a bad one
                // changes the manifest.
                if (removeInvalidBlocks) {
                    if (BadBlockException.log.isWarnEnabled) {
                        val d = DebugException(
                                "getBackupBlock(): BadBlockException for " + blockRecord + ".  Removing block. " + e + ", " + this,
                                e)
                        BadBlockException.log.warn(d.message, d)
                    }
                    blockManifest.removeBlock(blockNum)
                }
            }

        }

        return null
    }

    /**
     * Gets the block record from only the bmf file.
     */
    @Throws(IOException::class)
    @Synchronized
    override fun getBlockRecordFromOnlyBMF(blockNumber: Long): BlockRecord {
        return blockManifest.getBlockRecordFromOnlyBMF(blockNumber)!!
    }

    /**
     * Load a BackupBlock from a given record number index.
     *
     * @param recordNum The record number of the backup block to fetch.
     * @return A BackupBlock from the give record number index, or a block with the removed state.
     * @throws IOException          Thrown if an issue arises reading from the file.
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBackupBlockForRecordNum(recordNum: Long): BackupBlock {
        val blockRecord: BlockRecord = blockManifest.getBlockRecordForRecordNum(recordNum)!!
        try {
            return blockDataFile.getBackupBlock(blockRecord)
        } catch (e: BadBlockException) {
            if (BadBlockException.log.isWarnEnabled) {
                val d = DebugException(
                        "getBackupBlockForRecordNum(): BadBlockException for " + blockRecord + ".  Removing block. " + e + ", " + this,
                        e)
                BadBlockException.log.warn(d.message, d)
            }
            blockManifest.removeBlockForRecordNumber(recordNum)
            // Record-number callers iterate every slot, so they get a removed placeholder with the
            // same block number instead of null.
            val block = BackupBlock.newRemovedBlock(blockRecord.getBlockNumber())
            return block
        }
    }

    @Synchronized override fun getLastBlockNum(): Long {
        return blockManifest.lastBlockNum
    }

    @Synchronized override fun getNextBlockNum(): Long {
        return blockManifest.nextBlockNum
    }

    @Synchronized override fun getNumSlots(): Long {
        return blockManifest.numSlots
    }

    @Synchronized override fun getNumRecords(): Long {
        return blockManifest.numRecords
    }

    @Synchronized
    @Throws(IOException::class)
    fun getSourceBlocks(startRecordNum: Long, numRecords: Int): ByteArray {
        // Each entry is 34 bytes: 8 (block number) + 4 (source length) + 4 (weak checksum) + the
        // strong checksum + 1 (keep state) + 1 (type). That leaves 16 bytes for the strong
        // checksum array, and a longer array overflows the buffer. numRecords=0 gives an empty
        // array.
        val bb = ByteBuffer.allocate(34 * numRecords)
        val end = startRecordNum + numRecords
        for (recordNum in startRecordNum..end - 1) {
            // Unreadable blocks come back as removed placeholders, so every record in the range
            // still yields one entry.
            val backupBlock = getBackupBlockForRecordNum(recordNum)
            bb.putLong(backupBlock.getBlockNumber())
            bb.putInt(backupBlock.getSourceLength())
            bb.putInt(backupBlock.getSourceWeakChecksum())
            bb.put(backupBlock.getSourceStrongChecksum().array())
            // The keep state is translated for the client, not sent as the raw state.
            val keepState = MaintenanceJobState.getKeepBlockStateForClient(backupBlock.getState())
            bb.put(keepState)
            val type = backupBlock.getType()
            bb.put(type)
        }

        return bb.array()
    }

    @Synchronized
    @Throws(IOException::class)
    fun getTotalBackupLength(): Long {
        var totalBackupLength: Long = 0
        val numRecords = blockManifest.numRecords
        for (recordNum in 0..numRecords - 1) {
            val blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum)!!
            // Removed records add nothing. Lengths come from the data file, which is
            // authoritative.
            if (!blockRecord.isRemoved()) {
                val backupLength = blockDataFile.getBackupLength(blockRecord)
                totalBackupLength += backupLength.toLong()
            }
        }

        return totalBackupLength
    }

    /**
     * The number of block records that are not flagged as removed, as identified at each records memory slot.
     * This is the actual number of backed up blocks.
     *
     * @return The number of the "active"/not removed block records stored in this silo.
     * @throws java.io.IOException
     */
    override fun getNumberOfNonRemovedRecords(): Long {
        return blockManifest.numberOfNonRemovedRecords
    }

    @Synchronized
    @Throws(IOException::class)
    fun getCompactInfo(): BlockArchiveCompactInfo {
        val st = Stopwatch()
        // Positions must strictly increase. An equal position also counts as out of order, because
        // `<=` is used.
        var lastBdfPosition: Long = -1 //Starts at -1 so bdfPositon 0 is in order
        var numNonRemoved: Long = 0
        var numToCompact = 0
        val numRecords = blockManifest.numRecords
        for (recordNum in 0..numRecords - 1) {
            val isRemoved: Boolean
            val isRemovedConfirmed: Boolean

            val blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum)!!
            if (!blockRecord.isRemoved()) {
                ++numNonRemoved
            }

            isRemoved = blockRecord.isRemoved()
            // state -3 marks a removed block that has already been compacted
            isRemovedConfirmed = blockRecord.state.toInt() != -3
            // Counts removed records not yet marked -3. These are the entries a compact would
            // mark.
            if (isRemoved && isRemovedConfirmed) {
                ++numToCompact
            }

            //Confirm order
            val bdfPosition = blockRecord.getBdfPosition()
            // Removed records and records with a negative position have no data to order, so they
            // are skipped.
            if (!blockRecord.isRemoved() && bdfPosition > -1) {
                if (bdfPosition <= lastBdfPosition) {
                    // Returns at the first out-of-order record. The counts in this result are not
                    // meaningful, and only the out-of-order flag matters.
                    return BlockArchiveCompactInfo(-1, 0, true)
                }
                lastBdfPosition = bdfPosition
            }
        }

        log.info(
                "Done getting compact info (and confirming BDF position sequence). - time(ms)={}, numRecords={}, numNonRemoved={}, numToCompact={}, {}",
                st.stop(), numRecords, numNonRemoved, numToCompact, this)

        return BlockArchiveCompactInfo(numNonRemoved, numToCompact.toLong(), false)
    }

    /**
     * mark a block as removed. Return true if block was removed, false if block was not present
     *
     * @param blockNumber
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    override fun removeBlock(blockNumber: Long): Boolean {
        return blockManifest.removeBlock(blockNumber)
    }

    /**
     * Removes a block with the given record number.
     *
     * @param recordNumber Record number to remove
     * @return True if a block was removed by this call.
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    override fun removeBlockForRecordNumber(recordNumber: Long): Boolean {
        return blockManifest.removeBlockForRecordNumber(recordNumber)
    }

    /**
     * Verify the contents of a BackupSilo
     *
     * @param deep True for a deep verify of the whole silo, false to verify only the block manifest.
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    override fun verify(deep: Boolean, control: ProgressControl?): Long {
        if (deep) {
            return BlockManifestVerify.verify(this, control)
        } else {
            return blockManifest.verify(false, control)
        }
    }

    /**
     * Get some backup data with its block identifier
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBackupData(blockNumber: Long): BackupData? {
        val block = blockManifest.getBlockRecord(blockNumber)
        if (block != null) {
            try {
                return blockDataFile.getBackupData(block)
            } catch (e: BadBlockException) {
                if (BadBlockException.log.isWarnEnabled) {
                    val d = DebugException(
                            "getBackupData(): BadBlockException for " + block + ".  Removing block. " + e + ", " + this,
                            e)
                    BadBlockException.log.warn(d.message, d)
                }
                blockManifest.removeBlock(blockNumber)
            }

        }

        return null
    }

    /**
     * Get some backup data with its record identifier, so a block can be fetched using a record
     * number in a compaction loop.
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBackupDataForRecordNumber(recordNumber: Long): BackupData {
        val block = blockManifest.getBlockRecordForRecordNum(recordNumber)!!
        try {
            return blockDataFile.getBackupData(block)
        } catch (e: BadBlockException) {
            if (BadBlockException.log.isWarnEnabled) {
                val d = DebugException(
                        "getBackupDataForRecordNumber(): BadBlockException for " + block + ".  Removing block. " + e + ", " + this,
                        e)
                BadBlockException.log.warn(d.message, d)
            }
            // As with getBackupBlockForRecordNum, a placeholder is returned so compaction can
            // continue over every record number.
            blockManifest.removeBlockForRecordNumber(recordNumber)
            return BackupData.newRemovedBlock(block.getBlockNumber())
        }
    }

    /**
     * Clean up the block data file.
     * Reclaims space for invalid blocks and removed backups.
     *
     * @param compactRule Decides whether the silo should be compacted.
     * @param validator Validates the block checksums.
     * @param stats The stats collection object, updated with the blocks handled and the disk space reclaimed by the compact.
     * @param control Progress control for the compact.
     * @throws IOException          For any file system errors writing
     */
    @Synchronized
    @Throws(IOException::class)
    fun compact(compactRule: ICompactBlocksRule, validator: IBlockValidator, stats: CompactStats, control: ProgressControl) {

        val shouldCompact = compactRule.shouldCompact(this, stats)
        if (shouldCompact.outOfOrderBlocksDetected) {
            log.info("COMPACT:: Found out of order blocks. Removing BlockRecords non-matching block numbers, {}", this)

            validateAndFixBlockOrder(validator, stats)

            // Out-of-order silos are only repaired here, never compacted in the same call. The
            // sliding logic below assumes positions increase.
            return
        }
        if (!shouldCompact.shouldCompact) {
            log.trace("COMPACT:: Should compact is false, skipping. compactRule=" + compactRule + ", " + this)
            // A skipped silo still reports all of its records as done, so step progress stays
            // accurate.
            if (control is IBaseArchiveMaintenanceJob.IStep4ProgressControl) {
                control.adjustNumCompleted(this.getNumRecords())
            }
            return
        }

        val originalDataSize = blockDataFile.dataSize
        val originalContentsSize = blockDataFile.contentsSize
        log.info("COMPACT:: START compactRule=" + compactRule + ", " + this)
        val st = Stopwatch()

        //compact data
        val recordSize = 53
        // Compaction packs kept blocks toward the front of the data file. endOfLast is the first
        // byte after the last kept block, so it starts just past the header, and everything from
        // it onward is free.
        var endOfLast = blockDataFile.headerSize.toLong()
        val numRecords = getNumRecords()
        for (recordNum in 0..numRecords - 1) {
            control.increment()
            control.check()
            stats.appendNumBlocksCompleted(1.toLong())

            // A block whose data can't be read comes back here as a removed placeholder. It is
            // also removed from the manifest, so it is handled as removed below.
            val block = getBackupDataForRecordNumber(recordNum)
            var bdfPosition = block.getBdfPosition()
            if (!block.isRemoved() && bdfPosition > -1) {
                if (compactRule.isChecksumBlocks()) {
                    //This block might be bad. Get rid of it and save some space.
                    val result = validateBlockChecksum(block, validator, stats, recordNum)

                    if (result != IBlockValidator.Result.OK) {
                        continue
                    }
                }

                val spaceNeeded = recordSize + block.getBackupLength()
                val hole = bdfPosition - endOfLast
                // A block moves only when the gap before it can hold its full size, so the new
                // copy never overlaps the bytes still being read. Example: endOfLast=1000, block
                // at 1500 with backupLength 447 gives spaceNeeded=500 and hole=500, so it moves to
                // 1000 and endOfLast becomes 1500. The same block at 1200 has hole=200, so it
                // stays put, the 200 bytes are counted as unusable, and endOfLast becomes 1700.
                if (hole >= spaceNeeded) {
                    bdfPosition = endOfLast
                    blockDataFile.storeBackupData(block, bdfPosition)
                    blockManifest.setBdfPositionForRecordNumber(recordNum, bdfPosition)
                    stats.appendBytesWrittenToDiskDuringCompaction(spaceNeeded.toLong())
                } else {
                    //the hole is too small to move this block into, so skip it
                    stats.appendUnusableBytes(hole)
                }
                // This runs whether or not the block moved. Blocks that failed their checksum hit
                // `continue` above and never advance endOfLast, so their bytes get overwritten or
                // truncated.
                endOfLast = bdfPosition + spaceNeeded
            } else if (block.state.toInt() != -3) {
                //mark the removed entry as compacted (state -3)
                stats.appendNumBlocksCompacted(1.toLong())
                blockManifest.setStateForRecordNumber(recordNum, -3)
            }
        }
        //Truncate the file
        blockDataFile.truncate(endOfLast)

        val bytesRemoved = originalContentsSize - blockDataFile.getContentsSize()
        stats.appendBytesRemoved(bytesRemoved)
        log.info(
                "COMPACT:: DONE time(ms)=" + st.stop() + ", bytesRemoved=" + bytesRemoved + "; BDF truncated to endOfLast=" + endOfLast + ", originalDataSize="
                        + originalDataSize + ", originalContentsSize=" + originalContentsSize + ", stats=" + stats + ", " + this)
    }

    @Throws(IOException::class)
    private fun validateAndFixBlockOrder(validator: IBlockValidator, stats: CompactStats) {
        val numRecords = getNumRecords()
        for (recordNum in 0..numRecords - 1) {
            val rec = blockManifest.getBlockRecordForRecordNum(recordNum)!!
            if (rec.getBdfPosition() < 0) {
                //Bdf position is negative, no block data at this point
                continue
            }

            //Verify and correct block numbers
            var shouldRemoveBlock = false
            //Get the block data and make sure block numbers line up. If they do not line up, the block is removed
            val blockNum = rec.getBlockNumber()
            try {
                // The first long at a record's bdf position is taken as the block number stored
                // with the data. A mismatch means the manifest points at the wrong data.
                val bdfBlockNum = blockDataFile.getLong(rec.getBdfPosition())
                if (blockNum != bdfBlockNum) {
                    log.debug("block number mismatch. blockNum={}, bdfBlockNum={}", blockNum, bdfBlockNum)
                    shouldRemoveBlock = true
                }
            } catch (e: BufferUnderflowException) {
                log.warn("Caught BufferUnderflowException, removing block. recordBdfPosition={}, blockDataFile={}", rec.getBdfPosition(), blockDataFile)
                shouldRemoveBlock = true
            }
            if (shouldRemoveBlock) {
                removeBlockForRecordNumber(recordNum)
                stats.outOfOrderBlocksDetected()
            } else {
                //Block number matched, so also validate the block checksum.
                val block = getBackupData(blockNum)
                if (block != null) {
                    validateBlockChecksum(block, validator, stats, recordNum)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun validateBlockChecksum(block: BackupData?, validator: IBlockValidator, stats: CompactStats, recordNum: Long): IBlockValidator.Result {
        val result = validator.validate(block)
        if (result != IBlockValidator.Result.OK) {
            log.warn("BLOCK INVALID! " + result + " Removing - block=" + block + ", " + this)
            // Removal is by record number, so the record checked is the one removed even if block
            // numbers are duplicated.
            removeBlockForRecordNumber(recordNum)
            stats.appendNumBlocksFailedChecksum(1.toLong())
        }
        return result!!
    }

    /**
     * Mark a block with a new keep state value.
     *
     * @param blockNumber
     * @param keepState
     */
    @Synchronized override fun markAsKeep(blockNumber: Long, keepState: Byte) {
        blockManifest.markAsKeep(blockNumber, keepState)
    }

    /**
     * Update the block state attributes to remove reduction blocks, using the block manifest.
     */
    @Synchronized
    @Throws(IOException::class)
    override fun removeReductionBlocks(canRemoveReductionBlockFn: IBlockManifest.ICanRemoveReductionBlockFn, control: ProgressControl): Long {
        return blockManifest.removeReductionBlocks(canRemoveReductionBlockFn, control)
    }

    @Throws(IOException::class)
    override fun resetNewBlockNumber() {
        blockManifest.resetNewBlockNumber()
    }

    @Throws(IOException::class)
    override fun getNewBlockNum(): Long {
        return blockManifest.newBlockNum
    }

    override fun toString(): String {
        val buf = StringBuilder()
        buf.append("BlockSilo[")
        buf.append("blockManifest = ").append(blockManifest)
        buf.append(", blockDataFile = ").append(blockDataFile)
        buf.append("]")
        return buf.toString()
    }

    abstract class ACompactRule : ICompactBlocksRule {
        private var checksumBlocks = true

        override fun isChecksumBlocks(): Boolean {
            return checksumBlocks
        }

        fun setChecksumBlocks(checksumBlocks: Boolean) {
            this.checksumBlocks = checksumBlocks
        }

        override fun toString(): String {
            val buf = StringBuilder()
            buf.append(javaClass.simpleName).append("@").append(hashCode()).append("[ ")
            buf.append("checksumBlocks = ").append(checksumBlocks)
            buf.append("]")
            return buf.toString()
        }
    }

    // Uses an allowed scrap of 0.0, so any scrap triggers a compact.
    class CompactBlocksNowRule : CompactBlocksPercentScrapRule(0.0)

    open class CompactBlocksPercentScrapRule(private val percentScrapAllowed: Double) : ACompactRule() {

        @Throws(IOException::class)
        override fun shouldCompact(blockSilo: BlockSilo, stats: CompactStats): ShouldCompactResult {
            val numRecords = blockSilo.getNumRecords()
            if (numRecords > 0) {
                val st = Stopwatch()
                val compactInfo = blockSilo.getCompactInfo()
                if (compactInfo.outOfOrderDetected) {
                    stats.outOfOrderBlocksDetected()
                    return ShouldCompactResult(false, true)
                }
                // FORCE_COMPACT compacts even with nothing to compact, but only once the silo has
                // records and its order checks out.
                if (percentScrapAllowed == FORCE_COMPACT) {
                    log.info("COMPACT:: RULE: FORCE_COMPACT, {}", blockSilo.getPath())
                    return ShouldCompactResult(true, false)
                }
                val numToCompact = compactInfo.numToCompact
                val numNonRemoved = compactInfo.numNonRemoved
                val percentScrap = compactInfo.percentScrap
                // The limit is strict. With CompactBlocksNowRule (0.0), a silo compacts whenever
                // any removed-but-uncompacted records exist and percentScrap is above zero.
                val compact = numToCompact > 0 && percentScrap > percentScrapAllowed
                if (!compact) {
                    // Pending work is recorded only when this silo is left uncompacted.
                    stats.appendNumBlocksToCompact(numToCompact)
                }
                log.info("COMPACT:: RULE: time(ms)=" + st.stop() + ", compact=" + compact + ", percentScrap="
                        + percentScrap + ", percentScrapAllowed=" + percentScrapAllowed + ", numRecords=" + numRecords
                        + ", numNonRemoved=" + numNonRemoved + ", numToCompact=" + numToCompact + ", "
                        + blockSilo.getPath())
                return ShouldCompactResult(compact, false)
            }
            log.info("COMPACT:: RULE: No records, don't compact. " + blockSilo.getPath())
            return ShouldCompactResult(false, false)
        }

        override fun toString(): String {
            val buf = StringBuilder()
            buf.append(super.toString())
            buf.append(", percentScrapAllowed = ").append(percentScrapAllowed)
            buf.append("]")
            return buf.toString()
        }

        companion object {
            const val FORCE_COMPACT = -1.0
        }
    }

    class ShouldCompactResult(var shouldCompact: Boolean, var outOfOrderBlocksDetected: Boolean)

    @Synchronized
    @Throws(IOException::class)
    fun deleteBlockData(blockNumber: Long, backupBlock: BackupBlock): Boolean {
        val bb = ByteBuffer.allocate(backupBlock.getSourceLength())
        /**
         * clear then flip leaves the limit at zero, so the stored data holds no bytes even though
         * capacity is the source length.
         */
        bb.clear()
        bb.flip()
        val backupData = BackupData(backupBlock, bb)
        blockDataFile.storeBackupData(backupData, backupBlock.getBdfPosition(), false)
        return true
    }

    @Synchronized
    @Throws(IOException::class)
    fun corruptBlock(blockNumber: Long, backupBlock: BackupBlock, corruptBlockMethod: CorruptBlockMethod): Boolean {
        val bdfPosition = backupBlock.getBdfPosition()
        val existingBlockData = getBackupData(blockNumber)
        // Throws NullPointerException if the block is unknown or unreadable, and in the unreadable
        // case the block has already been removed.
        var bb = existingBlockData!!.getDataBuffer()
        // Keeps the existing data and writes it back at the same position under a block number one
        // higher.
        if (corruptBlockMethod == CorruptBlockMethod.ChangeBlockNumber) {
            val replacementBlockNumber = blockNumber + 1
            backupBlock.setBlockNumber(replacementBlockNumber)
        } else {
            // Replaces the data with random bytes of the source length. The position and block
            // number stay.
            bb = ByteBuffer.allocate(backupBlock.getSourceLength())
            val randomNoise = ByteArray(backupBlock.getSourceLength())
            val rng: SecureRandom = SecureRandomUtil.getNewInstance()
            rng.nextBytes(randomNoise)
            bb.clear()
            bb.put(randomNoise)
            bb.flip()
        }
        val newBackupData = BackupData(backupBlock, bb)
        blockDataFile.storeBackupData(newBackupData, bdfPosition, false)
        return true
    }

    enum class CorruptBlockMethod {
        ChangeBlockNumber,
        ChangeBlockData
    }

    @Throws(IOException::class)
    fun corruptBlockRecord(blockNumber: Long, backupBlock: BackupBlock?): Boolean {
        val recordNum = blockManifest.getRecordNumberFromBlockNumber(blockNumber)
        blockManifest.removeBlockRecord(recordNum)
        return true
    }

    @Throws(IOException::class)
    fun setToRemovedCorrupted(blockNumber: Long, backupBlock: BackupBlock, isRemoved: Boolean): Boolean {
        val recordNum = blockManifest.getRecordNumberFromBlockNumber(blockNumber)
        return blockManifest.setToRemovedCorrupted(recordNum, backupBlock, isRemoved)
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(BlockSilo::class.java)

        private fun getBlockManifestPath(parentPath: String): String {
            // Both silo files live directly under parentPath with fixed names.
            return parentPath + "/cpbmf"
        }

        private fun getBlockDataFilePath(parentPath: String): String {
            return parentPath + "/cpbdf"
        }
    }
}
