/*
 * Presents a chain of BlockSilo instances as one block archive by wrapping a BlockSiloManager and
 * implementing IMultiBlockManifest on top of it. Reads by block number go to the one open silo
 * that the manager resolves. Reads by overall record number are either converted by the manager
 * into a silo plus local record number or, for source blocks, resolved here by summing per-silo
 * record counts and stitching results across silo boundaries. Compaction seeds a duplicate check
 * from the newest blocks, then compacts silos one at a time under the object lock. Every silo
 * shares one manifest read cache that is created lazily by the manifest source given to the
 * manager.
 */
package com.renrilin.backup.manifest.target

import com.renrilin.backup.manifest.BackupBlock
import com.renrilin.backup.manifest.BlockArchiveCompactInfo
import com.renrilin.backup.manifest.BlockManifestRuntimeException
import com.renrilin.backup.manifest.BlockRecord
import com.renrilin.backup.manifest.BlockValidator
import com.renrilin.backup.manifest.CompactStats
import com.renrilin.backup.manifest.IArchiveFileNames
import com.renrilin.backup.manifest.IBlockManifest
import com.renrilin.backup.manifest.IBlockManifestHandler
import com.renrilin.backup.manifest.IBlockValidator
import com.renrilin.backup.manifest.ICompactBlocksRule
import com.renrilin.backup.manifest.IMultiBlockManifest
import com.renrilin.backup.manifest.maintenance.IBaseArchiveMaintenanceJob
import com.renrilin.backup.save.BackupData
import com.renrilin.io.Control
import com.renrilin.io.DataFileClosedException
import com.renrilin.io.FileUtilityService
import com.renrilin.io.IBlockCache
import com.renrilin.io.IDataFile
import com.renrilin.io.IOStrategyFactory
import com.renrilin.io.ProgressControl
import com.renrilin.keys.ArchiveGuid
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Stopwatch
import com.renrilin.utils.properties.IntProperty
import com.renrilin.utils.properties.Property
import com.renrilin.utils.properties.PropertyContainer
import com.renrilin.utils.properties.PropertyDescription

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Takes the manifest path and id and passes both unchanged to the BlockSiloManager built in the
 * init block.
 */
@PropertyContainer
class MultiSiloBlockArchive(manifestPath: String, id: Long) : IMultiBlockManifest {
    /**
     * Null until the first silo is created through manifestSource; after that, one instance is
     * handed to every BlockSilo.
     */
    private var sharedBmfCache: IBlockCache? = null
    /**
     * Assigned in the init block at the end of the class, which runs after manifestSource is
     * initialised; placing the init block above manifestSource would hand the manager a null
     * source.
     */
    val siloManager: BlockSiloManager
    /**
     * Callback the manager uses to create silos, check silo folders, measure silo size and reset
     * the shared cache.
     */
    private val manifestSource: BlockSiloManager.IManifestSource = object : BlockSiloManager.IManifestSource {
        private val fileUtilityService: FileUtilityService = FileUtilityService()
        override fun newManifest(path: String, blockNumber: Long): BlockSilo {
            if (sharedBmfCache == null) {
                val bmfFileDescriptor = fileUtilityService.newFile(path).parent + "/*/" + IArchiveFileNames.BLOCK_MANIFEST_NAME
                // The cache size is read only when the cache is built, which fits the property
                // being marked as needing a restart.
                sharedBmfCache = IOStrategyFactory().createCache(bmfFileDescriptor, BMF_CACHE_SIZE.valueAsPrimitive)
            }
            return BlockSilo(path, blockNumber, sharedBmfCache)
        }

        // A folder counts as a silo only when both the manifest file and the data file exist in
        // it; a null folder throws at the non-null assertion.
        override fun isFolderValid(folder: File?): Boolean {
            val path = folder!!.path
            val bmfFile = fileUtilityService.newFile(path + "/" + IArchiveFileNames.BLOCK_MANIFEST_NAME)
            val bdfFile = fileUtilityService.newFile(path + "/" + IArchiveFileNames.BLOCK_DATA_FILE_NAME)
            return bmfFile.exists() && bdfFile.exists()
        }

        @Throws(IOException::class)
        override fun getManifestSize(blockManifest: BlockSilo): Long? {
            return blockManifest.blockDataFileSize
        }

        // Does nothing if no silo has been created yet, because the cache does not exist before
        // then.
        override fun resetCache() {
            if (sharedBmfCache != null) {
                sharedBmfCache!!.resetCache()
            }
        }
    }

    /**
     * The manager owns this limit, and toString reports it.
     */
    fun setMaxBlockDataFileSize(maxBlockDataFileSize: Long) {
        siloManager.maxBlockDataFileSize = maxBlockDataFileSize
    }

    /**
     * Sums getBlockDataFileLength over all pointers, including ones that are not open, so it can
     * differ from blockDataFileSize, which covers only open pointers.
     */
    val blockDataFileLength: Long
        get() {
            var blockDataFileLength: Long = 0
            val copy = siloManager.copyOfPointers
            for (pointer in copy) {
                blockDataFileLength += pointer!!.blockSilo.getBlockDataFileLength()
            }
            return blockDataFileLength
        }

    /**
     * Sums blockDataFileSize over open pointers only, and each silo read may throw IOException;
     * compact reads it before and after compaction to log the change in size.
     */
    @get:Throws(IOException::class)
    val blockDataFileSize: Long
        get() {
            var blockDataFileSize: Long = 0
            val copy = siloManager.openCopyOfPointers
            for (pointer in copy) {
                blockDataFileSize += pointer!!.blockSilo.blockDataFileSize
            }
            return blockDataFileSize
        }

    /**
     * Returns null, after logging through the manager, when no open silo covers the block number,
     * so callers must handle null instead of expecting an exception.
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBackupBlock(blockNumber: Long): BackupBlock? {
        var result: BackupBlock? = null
        val pointer = siloManager.getOpenPointer(blockNumber)
        if (pointer != null) {
            result = pointer.blockSilo.getBackupBlock(blockNumber)
        } else {
            siloManager.logNullPointer(String.format("getBackupBlock(): blockNumber=%s", blockNumber))
        }
        return result
    }

    /**
     * Get the backup block for the record number by finding the correct manifest and asking it to scan itself for the record.
     * The record number is relative to the entire
     * archive so we need to use a helper method to find the appropriate silo and then pass the modified record number to it.
     *
     * @param overallRecordNum: 0 based record number relative to the entire archive, not just individual silos
     * @return the corresponding backup block
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBackupBlockForRecordNum(overallRecordNum: Long): BackupBlock {
        val locator = siloManager.findRecordNumber(overallRecordNum)
        return locator.pointer.blockSilo.getBackupBlockForRecordNum(locator.recordNumberInPointer)
    }

    /**
     * Method will return the source blocks from the overallStartRecordNum to the end of the silo, or enough source blocks to match numRecordsToGet,
     * AND will return source blocks even if they cross silo boundaries
     *
     * @param overallStartRecordNum the overallStartRecordNum to start at
     * @param numRecordsToGet          the number of source block records to get; if that last record in the last cpbdf is reached before enough records
     * have been found,  the return block will conatin all records until the overall end of the manifest
     * @return retLength amount of source blocks in bytes containing the first retLength # of records starting at overallStartRecordNum and up and including a given manifest's last record
     * @throws BlockManifestRuntimeException if overallStartRecordNum is outside the manifest's record set
     */
    @Synchronized
    @Throws(IOException::class)
    fun getSourceBlocks(overallStartRecordNum: Long, numRecordsToGet: Int): ByteArray {
        // Wall-clock start time, used only in the trace message once the helper returns.
        val time = System.currentTimeMillis()
        // One debug object follows the whole recursion, so its level ends up equal to the number
        // of helper calls.
        val debug = SourceBlocksHelperDebug()
        val data = getSourceBlocksHelper(overallStartRecordNum, numRecordsToGet, debug)
        if (log.isTraceEnabled) log.trace(
            "SBHELPER:: DONE. time(ms)=" + (System.currentTimeMillis() - time) +
                    ", overallStartRecordNum=" + overallStartRecordNum +
                    ", numRecordsToGet=" + numRecordsToGet +
                    ", data.len=" + data.size +
                    ", debug=" + debug +
                    ", " + this
        )
        return data
    }

    /**
     * Walks the open pointers from the last index down to the first, keeping a running total of
     * earlier record counts, so the silo at the last index holds overall records from 0 upward.
     */
    @Throws(IOException::class)
    private fun getSourceBlocksHelper(overallStartRecordNumber: Long, numRecordsToGet: Int, debug: SourceBlocksHelperDebug): ByteArray {
        debug.level++
        var priorNumRecords: Long = 0
        // Takes a fresh copy on every recursive call, so each level re-walks the pointers from the
        // top.
        val pointers = siloManager.openCopyOfPointers
        if (log.isTraceEnabled) log.trace(
            "SBHELPER:: overallStartRecordNum=" + overallStartRecordNumber +
                    ", numRecordsToGet=" + numRecordsToGet +
                    ", level=" + debug.level +
                    ", #pointers=" + pointers.size +
                    ", " + this
        )
        // For example, with open pointers [A with 5 records, B with 10], B covers overall records
        // 0–9 and A covers 10–14.
        for (i in pointers.indices.reversed()) {
            val currentSilo = pointers[i]!!.blockSilo
            val numRecords = currentSilo.getNumRecords()
            // Picks the first silo, in this reversed order, whose overall range holds the start
            // record; every earlier silo only adds its count to priorNumRecords.
            if (overallStartRecordNumber < priorNumRecords + numRecords) {
                val startRecordNum = overallStartRecordNumber - priorNumRecords
                // The number of records from the local start to the end of this silo, narrowed to
                // Int so it can be compared with numRecordsToGet.
                val rem = (numRecords - startRecordNum).toInt()
                // Continuing the example, start 8 and count 5 land in B with startRecordNum 8 and
                // rem 2, so only 2 records come from B and the other 3 are requested from the next
                // silo.
                return if (rem >= numRecordsToGet) {
                    pointers[i]!!.blockSilo.getSourceBlocks(startRecordNum, numRecordsToGet).apply {
                        if (log.isTraceEnabled) debug.addMessage("ALL i=" + i + ", numRecords=" + numRecords + ", startRecordNum=" + startRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", rem=" + rem + ", len=" + this.size)
                    }
                } else {
                    val retFirst = pointers[i]!!.blockSilo.getSourceBlocks(startRecordNum, rem)
                    if (log.isTraceEnabled) debug.addMessage("SOME i=" + i + ", numRecords=" + numRecords + ", startRecordNum=" + startRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", rem=" + rem + ", len=" + retFirst.size)
                    // The recursive call starts at the first overall record after this silo, 10 in
                    // the example, which resolves to A at local record 0 with rem 5 ≥ 3, so A
                    // serves the rest.
                    val retRest = if (i - 1 >= 0) {
                        getSourceBlocksHelper(priorNumRecords + numRecords, numRecordsToGet - rem, debug)
                    } else {
                        // When this is the silo at index 0, nothing follows it, and the result
                        // holds only the records left in this silo, fewer than requested.
                        ByteArray(0)
                    }
                    // The two byte arrays are joined in order, this silo's records first and the
                    // following silo's records after them.
                    val buf = ByteBuffer.allocate(retFirst.size + retRest.size)
                    buf.put(retFirst).put(retRest)
                    buf.array()
                }
            }
            priorNumRecords += numRecords
        }
        // Reached only when the start record is past the total record count of all open silos, or
        // when there are no open silos.
        throw BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Failed to get source contents! overallStartRecordNum=" + overallStartRecordNumber + ", numRecordToGet=" + numRecordsToGet)
    }

    /**
     * @return the total recorded length of backups in this manifest
     */
    @get:Throws(IOException::class)
    val totalBackupLength: Long
        get() {
            // Adds up getTotalBackupLength over open silos; with no open silos the total is 0.
            var total: Long = 0
            val pointers = siloManager.openCopyOfPointers
            for (pointer in pointers) {
                val currentSilo = pointer!!.blockSilo
                total += currentSilo.getTotalBackupLength()
            }
            return total
        }

    @Synchronized
    @Throws(IOException::class)
    fun getBackupData(blockNumber: Long): BackupData? {
        var result: BackupData? = null
        val pointer = siloManager.getOpenPointer(blockNumber)
        if (pointer != null) {
            result = pointer.blockSilo.getBackupData(blockNumber)
        } else {
            siloManager.logNullPointer(String.format("getBackupData(): blockNumber=%s", blockNumber))
        }
        return result
    }

    /**
     * Multi-silo support finds the correct record number from the silo and then passes the modified record number to it.
     *
     * @return the BackupData object corresponding to the requested record number
     *
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBackupDataForRecordNumber(overallRecordNum: Long): BackupData? {
        val locator = siloManager.findRecordNumber(overallRecordNum)
        return locator.pointer.blockSilo.getBackupDataForRecordNumber(locator.recordNumberInPointer)
    }

    @Synchronized
    @Throws(IOException::class)
    fun getCompactInfo(): BlockArchiveCompactInfo {
        // Keeps the info of the last silo visited; only the running totals below go into the
        // returned object.
        var compactInfo: BlockArchiveCompactInfo? = null
        var numNonRemoved: Long = 0
        var numToRemove: Long = 0
        var outOfOrderDetected = false
        val pointers = siloManager.openCopyOfPointers
        for (pointer in pointers) {
            val currentSilo = pointer!!.blockSilo
            compactInfo = currentSilo.getCompactInfo()
            numNonRemoved += compactInfo.getNumNonRemoved()
            numToRemove += compactInfo.getNumToCompact()
            // The out-of-order flag is ORed across silos, so one silo reporting disorder sets it
            // for the whole archive; with no open silos the result is 0, 0 and false.
            outOfOrderDetected = outOfOrderDetected.or(compactInfo.getOutOfOrderDetected())
        }
        return BlockArchiveCompactInfo(numNonRemoved, numToRemove, outOfOrderDetected)
    }

    /**
     * Compact the MultiSiloBlockArchive by locking it and then compacting each of it's component BlockSilos in turn.
     *
     *
     * IMPORTANT NOTE: This method MUTATES the CompactStats object which makes it effectively a multiple return value.
     */
    @Synchronized
    @Throws(IOException::class)
    fun compact(
        compactRule: ICompactBlocksRule,
        validator: IBlockValidator,
        stats: CompactStats,
        control: ProgressControl,
        props: ITargetArchiveProperties?
    ) {
        // Runs the full overload with telemetry off and no archive guid, so the telemetry header
        // is empty.
        compact(compactRule, validator, stats, control, false, null, props)
    }

    /**
     * @param compactRule         the rule set operation to be performed
     * @param validator           the dup check engine
     * @param stats               the run logs, in particular the currentInitialBlockNumber (not percentage) to compact through.  The compaction will start from the lowest extant manifest to the one to the specified block number (inclusive)
     * @param control             the progress control to update
     * @param logTelemetryEnabled whether to log extra data to the telemetry
     * @param archiveGuid         the target account
     */
    @Synchronized
    @Throws(IOException::class)
    fun compact(
        compactRule: ICompactBlocksRule,
        validator: IBlockValidator,
        stats: CompactStats,
        control: ProgressControl,
        logTelemetryEnabled: Boolean,
        archiveGuid: ArchiveGuid?,
        props: ITargetArchiveProperties?
    ) {
        // Prefix for the telemetry log lines, empty when no guid is given.
        val archiveGuidTelemetryHeader = if (archiveGuid == null) "" else "archiveGuid=$archiveGuid, "
        // Read once before any silo is compacted, so the final log line can compare it with the
        // size afterwards.
        val originalSize = blockDataFileSize
        // Captured before the loop because the loop overwrites this value in stats for each silo
        // it compacts.
        val currentInitialBlockNumber = stats.getCurrentInitialBlockNumber()
        log.info("COMPACT:: MBA START - compactRule=$compactRule, validator=$validator, currentInitialBlockNumber=$currentInitialBlockNumber, originalSize=$originalSize; $this")
        // Must run before any silo compacts so that the validator already knows the recent blocks
        // to check for duplicates.
        initializeDupCheck(validator)
        val st = Stopwatch()
        // Iterates a copy of the open pointers, so changes the manager makes to its pointer list
        // during compaction do not affect this loop.
        val copyOfPointers = siloManager.openCopyOfPointers
        for (pointer in copyOfPointers) {
            val originalSiloSize = pointer!!.blockSilo.blockDataFileSize
            // only silos starting at or before the current initial block number are compacted
            if (pointer.blockNumber <= currentInitialBlockNumber) {
                // Each compacted silo sees stats pointed at its own starting block number.
                stats.setCurrentInitialBlockNumber(pointer.blockNumber)
                // Gives the progress control a chance to stop the run between silos, before the
                // next silo starts.
                control.check()
                pointer.blockSilo.compact(compactRule, validator, stats, control)
            } else {
                log.info("COMPACT:: MBA SKIP currentInitialBlockNumber=$currentInitialBlockNumber, pointer=$pointer; $this")
                // Skipped silos still count toward progress for a step-4 control, by advancing it
                // by that silo's record count.
                if (control is IBaseArchiveMaintenanceJob.IStep4ProgressControl) {
                    control.adjustNumCompleted(pointer.blockSilo.getNumRecords())
                }
            }
            // Logs one telemetry line per silo, including skipped ones, with the stats values as
            // they stand after that silo and its size before and after.
            if (logTelemetryEnabled) {
                log.info(
                    "Maintenance Telemetry - " + archiveGuidTelemetryHeader +
                            "siloManagerID={}, siloBlockNumber={}, bytesWrittenToDisk={}, unusedSpace={}, numBlocksProcessed={}, blocksPruned={}, originalSizeOnDisk={}, finalSizeOnDisk={}",
                    siloManager.id,
                    pointer.blockNumber,
                    stats.getBytesWrittenToDiskDuringCompaction(),
                    stats.getUnusableBytes(),
                    stats.getNumBlocksCompleted(),
                    stats.getNumBlocksCompacted(),
                    originalSiloSize,
                    pointer.blockSilo.blockDataFileSize
                )
            }
        }
        // Runs once after every silo, so the duplicate report covers the whole run.
        validator.reportDupCheck(props)
        log.info("COMPACT:: MBA DONE - time(ms)=" + st.stop() + ", originalSize=" + originalSize + ", " + stats + "; " + this)
        if (logTelemetryEnabled) {
            log.info(
                "Maintenance Telemetry - " + archiveGuidTelemetryHeader +
                        "siloManagerID={}, bytesWrittenToDisk={}, unusedSpace={}, numBlocksProcessed={}, blocksPruned={}, originalSizeOnDisk={}, finalSizeOnDisk={}",
                siloManager.id,
                stats.getBytesWrittenToDiskDuringCompaction(),
                stats.getUnusableBytes(),
                stats.getNumBlocksCompleted(),
                stats.getNumBlocksCompacted(),
                originalSize,
                blockDataFileSize
            )
        }
    }

    /**
     * Forwards to the manager and returns the count it reports.
     */
    @Throws(IOException::class)
    fun verifyPointers(control: Control?): Long {
        return siloManager.verifyPointers(control)
    }

    /**
     * Adds the manager's maximum data file size to the default Object string, and is used as the
     * context suffix in the log lines of this class.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(super.toString())
        sb.append(", maxBlockDataFileSize = ")
        sb.append(siloManager.maxBlockDataFileSize)
        sb.append("]")
        return sb.toString()
    }

    /**
     * Does nothing unless duplicate detection is switched on.
     */
    @Throws(IOException::class)
    private fun initializeDupCheck(validator: IBlockValidator) {
        if (BlockValidator.BDF_DETECT_DUP_ENABLED.value!!) {
            val st = Stopwatch()
            val maxBlock = getLastBlockNum()
            // The window runs from maxBlock minus the configured count up to maxBlock inclusive,
            // floored at 0: with maxBlock 100 and count 50 it covers blocks 50–100, which is 51
            // blocks, and with maxBlock 20 it covers 0–20.
            val firstBlock = Math.max(0L, maxBlock - BlockValidator.BDF_DETECT_DUP_COUNT.value!!.toLong())
            var cnt: Long = 0
            for (i in firstBlock..maxBlock) {
                // getBackupBlock is synchronized, and it is called here while compact already
                // holds the same lock; JVM monitors are re-entrant, so this does not block.
                val block = getBackupBlock(i)
                // missing and removed blocks are not dup candidates
                if (block != null && block.exists() && !block.isRemoved) {
                    validator.addDupCandidate(block)
                    cnt++
                }
            }
            log.info("COMPACT:: BDF_DETECT_DUP initialized, time(ms)={}, numBlocks={}", st.stop(), cnt)
        }
    }

    override fun getPath(): File {
        return siloManager.path
    }

    @Throws(IOException::class)
    override fun open(): IDataFile {
        return siloManager.open()
    }

    @Throws(DataFileClosedException::class)
    override fun checkOpen() {
        siloManager.checkOpen()
    }

    override fun close() {
        siloManager.close()
    }

    @Throws(IOException::class)
    override fun clear() {
        siloManager.clear()
    }

    override fun delete(): Boolean {
        return siloManager.delete()
    }

    override fun exists(): Boolean {
        return siloManager.exists()
    }

    override fun length(): Long {
        return siloManager.length()
    }

    override fun canWrite(): Boolean {
        return siloManager.canWrite()
    }

    override fun isLocked(): Boolean {
        return siloManager.isLocked()
    }

    /**
     * Total record count as reported by the manager, which is the range that the overall record
     * numbers used above must fall into.
     */
    @Throws(IOException::class)
    override fun getNumRecords(): Long {
        return siloManager.numRecords
    }

    @Throws(IOException::class)
    override fun getNumSlots(): Long {
            return siloManager.numSlots
    }

    @Throws(IOException::class)
    override fun reset() {
        siloManager.reset()
    }

    override fun setModifiedHandler(handler: IBlockManifestHandler?) {
        siloManager.setModifiedHandler(handler)
    }

    /**
     * Returns whatever block number the manager assigns to the new record.
     */
    @Throws(IOException::class)
    override fun addBlockRecord(blockRecord: BlockRecord): Long {
        return siloManager.addBlockRecord(blockRecord)
    }

    @Throws(IOException::class)
    override fun addExistingBlockRecord(blockRecord: BlockRecord) {
        siloManager.addExistingBlockRecord(blockRecord)
    }

    /**
     * Takes an overall record number, like the other record-number methods in this class, and
     * leaves the conversion to the manager.
     */
    @Throws(IOException::class)
    override fun removeBlockForRecordNumber(recordNumber: Long): Boolean {
        return siloManager.removeBlockForRecordNumber(recordNumber)
    }

    @Throws(IOException::class)
    override fun removeBlock(blockNumber: Long): Boolean {
        return siloManager.removeBlock(blockNumber)
    }

    @Throws(IOException::class)
    override fun containsBlock(blockNumber: Long): Boolean {
        return siloManager.containsBlock(blockNumber)
    }

    @Throws(IOException::class)
    override fun getBlockRecordIndex(blockNum: Long): BlockRecord? {
        return siloManager.getBlockRecordIndex(blockNum)
    }

    @Throws(IOException::class)
    override fun getBlockRecord(blockNum: Long): BlockRecord? {
        return siloManager.getBlockRecord(blockNum)
    }

    @Throws(IOException::class)
    override fun getBlockRecordFromOnlyBMF(blockNumber: Long): BlockRecord? {
        return siloManager.getBlockRecordFromOnlyBMF(blockNumber)
    }

    @Throws(IOException::class)
    override fun getBlockRecordForRecordNum(recordNum: Long): BlockRecord? {
        return siloManager.getBlockRecordForRecordNum(recordNum)
    }

    @Throws(IOException::class)
    override fun getNumberOfNonRemovedRecords(): Long {
        return siloManager.numberOfNonRemovedRecords
    }

    @Throws(IOException::class)
    override fun getLastBlockNum(): Long {
        return siloManager.lastBlockNum
    }

    @Throws(IOException::class)
    override fun getNextBlockNum(): Long {
        return siloManager.nextBlockNum
    }

    @Throws(IOException::class)
    override fun resetNewBlockNumber() {
        siloManager.resetNewBlockNumber()
    }

    @Throws(IOException::class)
    override fun getNewBlockNum(): Long {
        return siloManager.newBlockNum
    }

    /**
     * Takes the number of records to remove, not a block number; truncateAfterBlockNumber below is
     * the variant that works by block number.
     */
    @Throws(IOException::class)
    override fun truncateRecords(numberToRemove: Long) {
        siloManager.truncateRecords(numberToRemove)
    }

    @Throws(IOException::class)
    override fun truncateAfterBlockNumber(blockNumber: Long) {
        siloManager.truncateAfterBlockNumber(blockNumber)
    }

    /**
     * Returns the count reported by the manager's verify; deep and control are passed through
     * unchanged.
     */
    @Throws(IOException::class)
    override fun verify(deep: Boolean, control: ProgressControl?): Long {
        return siloManager.verify(deep, control)
    }

    @Throws(IOException::class)
    override fun generateChecksum(): ByteArray {
        return siloManager.generateChecksum()
    }

    @Throws(IOException::class)
    override fun dumpHeader(log: Logger?, out: OutputStream?) {
        siloManager.dumpHeader(log, out)
    }

    @Throws(IOException::class)
    override fun dumpBMF(timestamp: Long) {
        siloManager.dumpBMF(timestamp)
    }

    @Throws(IOException::class)
    override fun dumpBMF(ext: String) {
        siloManager.dumpBMF(ext)
    }

    @Throws(IOException::class)
    override fun markAsKeep(blockNumber: Long, keepState: Byte) {
        siloManager.markAsKeep(blockNumber, keepState)
    }

    /**
     * The predicate decides which reduction blocks may go; the manager returns the resulting
     * count.
     */
    @Throws(IOException::class)
    override fun removeReductionBlocks(canRemoveReductionBlockFn: IBlockManifest.ICanRemoveReductionBlockFn, control: ProgressControl): Long {
        return siloManager.removeReductionBlocks(canRemoveReductionBlockFn, control)
    }

    /**
     * Collects trace messages across the recursive getSourceBlocksHelper calls; messages are added
     * only when trace logging is on.
     */
    private class SourceBlocksHelperDebug {
        var level = 0
        private val msg = StringBuilder()
        /**
         * Each message is tagged with the recursion level at the time it is added and separated
         * from the next one by " ## ".
         */
        fun addMessage(m: String?) {
            msg.append(level).append(":").append(m).append(" ## ")
        }

        override fun toString(): String {
            return "SourceBlocksHelperDebug [level=$level, msg=$msg]"
        }
    }

    companion object {
        /**
         * Sets the byte size of the shared manifest read cache, 4096 by default; the value is read
         * when an archive creates that cache.
         */
        @Property(name = "c42.v1.bmf.readcache.bytes", defaultValue = "4096", requiresRestart = true)
        @PropertyDescription("Max number of bytes to cache in the hdfs read ahead cache")
        private val BMF_CACHE_SIZE = IntProperty.create()
        /**
         * One logger shared by all archive instances; getSourceBlocks and its helper build trace
         * strings only when trace is enabled.
         */
        private val log = LoggerFactory.getLogger(MultiSiloBlockArchive::class.java)
    }

    /**
     * Creates the manager last, after manifestSource exists, so that the manager can call back
     * into it to create silos.
     */
    init {
        siloManager = BlockSiloManager(manifestPath, id, manifestSource)
    }
}
