package com.renrilin.backup.manifest.target

import com.renrilin.backup.manifest.BackupBlock
import com.renrilin.backup.manifest.BlockManifestRuntimeException
import com.renrilin.backup.manifest.BlockRecord
import com.renrilin.backup.manifest.IArchiveFileNames
import com.renrilin.backup.manifest.IBlockManifest
import com.renrilin.backup.manifest.IBlockManifestHandler
import com.renrilin.backup.save.BackupData
import com.renrilin.exception.DebugException
import com.renrilin.hash.MD5Digest
import com.renrilin.io.Control
import com.renrilin.io.DataFile
import com.renrilin.io.DataFileClosedException
import com.renrilin.io.FileUtilityService
import com.renrilin.io.IDataFile
import com.renrilin.io.IOUtilService
import com.renrilin.io.ProgressControl
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Stopwatch

import java.io.File
import java.io.FileFilter
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Collections

import kotlin.jvm.JvmField

/**
 * Manages storage for block manifests using file folders.
 *
 * Each folder is named by the prefix followed by the 19-digit starting block number of its block manifest.
 */
class BlockSiloManager(
    manifestPath: String,
    /** The id written as a tag into each new block manifest folder. */
    val id: Long,
    private val manifestSource: IManifestSource,
) : IDataFile {

    interface IManifestSource {
        fun resetCache()

        fun newManifest(path: String, blockNumber: Long): BlockSilo

        fun isFolderValid(folder: File?): Boolean

        @Throws(IOException::class)
        fun getManifestSize(blockManifest: BlockSilo): Long?
    }

    // Regex pattern.
    private val prefix = IArchiveFileNames.MULTI_FOLDER_PREFIX
    private val prefixLen = prefix.length
    /**
     * Used with String.matches, so the whole name must be the prefix and exactly 19 digits. Other
     * names are neither listed nor deleted.
     */
    private val folderPattern = "${prefix}\\d{$DIGITS_UNSIGNED_LONG}"

    var maxBlockDataFileSize: Long = 4242538496L
        set(value) {
            // A limit below 1 byte would reject every BackupData record.
            if (value < 1L) {
                throw BlockManifestRuntimeException(
                    "BMF: Maximum block data file size must be greater than 0. maxBlockDataFileSize={}, blockSiloManager={}",
                    value, this,
                )
            }
            field = value
        }

    private val fileUtilityService = FileUtilityService()
    private val ioUtilService = IOUtilService()

    // Configuration
    private val manifestPath: File = fileUtilityService.newFile(manifestPath)

    /** The modified handler set on every block manifest. Can be null. */
    private var handler: IBlockManifestHandler? = null

    /** The array of pointers.  It is sorted in descending order by block number. */
    private var pointers: Array<Pointer> = emptyArray()
    private val pointerMonitor = Any()

    private var isOpen = false

    init {
        initPointers()
    }

    /**
     * Builds the pointers from the existing block manifest folders. If there are none, the first folder is created.
     */
    @Synchronized
    private fun initPointers() {
        val list: MutableList<Pointer> = ArrayList()
        val folders = getValidFolders()
        if (folders.isNotEmpty()) {
            for (folder in folders) {
                val name = folder.name
                try {
                    // The pattern guarantees 19 digits, but such a value can still exceed
                    // Long.MAX_VALUE. Those folders are logged and skipped, not deleted.
                    val blockNumber = name.substring(prefixLen).toLong()
                    val path = folder.path
                    val pointer = newPointer(blockNumber, path)
                    list.add(pointer)
                } catch (e: NumberFormatException) {
                    log.warn("Invalid block number for  folder {}, e={}, {}", folder, e.toString(), this)
                }
            }
        } else {  // No folders found.
            // Make a new pointer and start it.
            val folder = makeFolder(0L)
            // An empty store always gets a manifest starting at block 0, tagged with id.
            val firstPointer = newPointer(0L, folder)
            firstPointer.tagFolder(id)
            list += firstPointer
        }
        setPointersArray(list)
    }

    val copyOfPointers: Array<Pointer>
        get() {
            // Callers iterate a snapshot, so pointers appended or removed during their loop do not
            // affect it.
            synchronized(pointerMonitor) { return pointers.clone() }
        }

    val openCopyOfPointers: Array<Pointer>
        @Throws(IOException::class)
        get() {
            // The snapshot is opened outside pointerMonitor. Opening does nothing while the
            // manager is closed.
            val copy = copyOfPointers
            for (pointer in copy) {
                pointer.open()
            }
            return copy
        }


    /**
     * Factory method to create a pointer with a new block manifest for the given folder path and starting block number.
     *
     * @param startingBlockNumber   The starting block number.
     * @param path             The block manifest folder path.
     *
     * @return The new pointer.
     */
    private fun newPointer(startingBlockNumber: Long, path: String): Pointer {
        val manifest = manifestSource.newManifest(path, startingBlockNumber)
        manifest.setModifiedHandler(handler)
        return Pointer(path, startingBlockNumber, manifest)
    }


    private fun setPointersArray(list: MutableList<Pointer>) {
        synchronized(pointerMonitor) {
            // Sort in descending order. (Most recent blocks records are looked at first.)
            list.sortWith(Collections.reverseOrder())
            pointers = list.toTypedArray()
        }
    }

    private fun appendPointer(newPointer: Pointer) {
        synchronized(pointerMonitor) {
            val list: MutableList<Pointer> = ArrayList(pointers.size + 1)
            // Get the existing array.
            for (p in pointers) {
                list.add(p)
            }
            // Add the new pointer.
            list.add(newPointer)
            // Set values in the list.
            setPointersArray(list)
        }
    }

    private fun removePointer(pointerToRemove: Pointer) {
        synchronized(pointerMonitor) {
            // Capacity is one less than the current size, so the pointer passed in must be one of
            // the current pointers.
            val list: MutableList<Pointer> = ArrayList(pointers.size - 1)
            // Get the existing array.
            for (pointer in pointers) {
                // Matches by starting block number, so any pointer sharing that start is dropped
                // as well.
                if (pointer.blockNumber != pointerToRemove.blockNumber) {
                    list.add(pointer)
                }
            }
            // Set values in the list.
            setPointersArray(list)
        }
    }


    /**
     * Lists the block manifest folders. Folders that are not valid are deleted.
     *
     * @return The list of valid folders.
     */
    private fun getValidFolders(): MutableList<File> {
        val validFolders: MutableList<File> = ArrayList()
        val folders = manifestPath.listFiles(FolderFilter())
        if (!folders.isNullOrEmpty()) {
            for (folder in folders) {
                if (manifestSource.isFolderValid(folder)) {
                    validFolders.add(folder)
                } else {
                    log.warn("Missing file(s) in folder! Removing folder! {}, {}", folder, this)
                    fileUtilityService.deleteAll(folder)
                }
            }
        }
        return validFolders
    }

    /**
     * Create a new folder and pointer for a block manifest starting at the given block number.
     *
     * @param startingBlockNumber The starting block number of the new block manifest.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun startAnotherBlockManifest(startingBlockNumber: Long) {
        val folder = makeFolder(startingBlockNumber)
        log.info("Starting another block manifest. {}; {}", folder, this)
        val added = newPointer(startingBlockNumber, folder)
        // The handler is copied so manifests started later report changes to the same handler as
        // existing ones.
        added.blockSilo.setModifiedHandler(handler)
        added.tagFolder(id)
        appendPointer(added)
        // Appended before opening, so the new pointer is already the latest when opened.
        added.open()
    }

    /**
     * Remove the given pointer and associated data file.
     *
     * @param pointer The pointer to be removed.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun removeBlockManifest(pointer: Pointer) {
        // Files are deleted first, then the pointer is dropped from the array by its starting
        // block number.
        pointer.delete()
        removePointer(pointer)

        // If all pointer have been removed, then re-init.
        if (numberOfPointers == 0) {
            initPointers()
            open()
        }
    }

    /**
     * This methods gets the latest pointers and opens it.
     *
     * @return The pointer or null if there isn't one.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun getOpenLatestPointer(): Pointer? {
        // The monitor is held only to read the array. Opening does file I/O and happens after
        // release.
        val result = synchronized(pointerMonitor) {
            pointers.takeIf { it.isNotEmpty() }?.let { it[0] }
        }
        // Opened outside of the pointer monitor.
        result?.open()
        return result
    }

    /**
     * This methods gets the latest pointers and opens it.
     *
     * @return The pointer.
     *
     * @throws BlockManifestRuntimeException If there isn't one.
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun getOpenLatestPointerWithNullCheck(): Pointer {
        return getOpenLatestPointer()
            ?: throw BlockManifestRuntimeException("BMF: Latest pointer is NULL. blockSiloManager={}", this)
    }

    /**
     * This method get the pointer that contains the given block number.  It iterates through the list in descending order to find the first pointer whose block
     * number is not greater than the given block number.
     *
     * @param blockNumber The block archive's block number.
     *
     * @return The pointer or null if a pointer cannot be found.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun getOpenPointer(blockNumber: Long): Pointer? {
        var result: Pointer? = null
        synchronized(pointerMonitor) {
            for (pointer in pointers) {
                // Descending order makes the first pointer whose start is not above blockNumber
                // the one whose range holds it. With starts 500, 200, 0, block 350 resolves to
                // 200. The result is null only if blockNumber is below every start.
                if (blockNumber >= pointer.blockNumber) {
                    result = pointer
                    break
                }
            }
        }
        // Opened outside of the pointer monitor.
        result?.open()
        return result
    }

    @Synchronized
    @Throws(IOException::class)
    private fun reloadPointers() {
        // Closing clears isOpen, so open() re-verifies the folders of the rebuilt pointers.
        close()
        initPointers()
        open()
    }


    /**
     * Set the [IBlockManifestHandler] for all pointers.
     */
    fun setModifiedHandler(handler: IBlockManifestHandler?) {
        // Kept so manifests started later receive the same handler.
        this.handler = handler
        for (pointer in copyOfPointers) {
            pointer.blockSilo.setModifiedHandler(handler)
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun open(): IDataFile {
        if (isOpen) {
            return this
        }
        // A missing folder triggers one rebuild from disk. A second failure propagates and isOpen
        // stays false.
        try {
            verifyPointersExist()
        } catch (e: FileNotFoundException) {
            log.warn("Re-initializing pointers; {}; {}", e.message, this)
            initPointers()
            verifyPointersExist()
        }
        isOpen = true
        return this
    }

    @Throws(FileNotFoundException::class)
    private fun verifyPointersExist() {
        synchronized(pointerMonitor) {
            for (ptr in pointers) {
                if (!fileUtilityService.newFile(ptr.folder).exists()) {
                    throw FileNotFoundException("Missing file: " + ptr.folder)
                }
            }
        }
    }


    override fun close() {
        // Cleared before closing pointers. Pointer.open does nothing while this is false, so
        // pointers are not reopened during shutdown.
        isOpen = false
        for (pointer in copyOfPointers) {
            pointer.close()
        }
        manifestSource.resetCache()
    }

    /**
     * This method checks if this object is open.
     *
     * @throws DataFileClosedException If the BMF is closed.
     */
    @Throws(DataFileClosedException::class)
    override fun checkOpen() {
        try {
            // Get the file.
            val latestPointer = getOpenLatestPointer()
            latestPointer?.blockSilo?.checkOpen()
        } catch (e: IOException) {
            throw DataFileClosedException("IOException during checkOpen()! $e, $this")
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun clear() {
        // Deleting empties manifest folders. Rebuilding then starts from what is left on disk, or
        // from a fresh block 0 folder.
        delete()
        manifestSource.resetCache()
        reloadPointers()
    }

    /*
    * Delete all pointers.
    *
    * @return true if all pointers were deleted.
    */
    @Synchronized
    override fun delete(): Boolean {
        return deletePointers()
    }

    private fun deletePointers(): Boolean {
        var ok = true
        synchronized(pointerMonitor) {
            for (pointer in pointers) {
                // The delete comes before && so every pointer is deleted even after an earlier
                // failure.
                ok = pointer.delete() && ok
            }
        }
        return ok
    }

    override fun exists(): Boolean {
        var exists = true
        for (pointer in copyOfPointers) {
            // Stops querying after the first false. True when there are no pointers.
            exists = exists && pointer.blockSilo.exists()
        }
        return exists
    }

    override fun getPath(): File {
        return manifestPath
    }

    @Synchronized
    @Throws(IOException::class)
    fun reset() {
        for (pointer in openCopyOfPointers) {
            pointer.blockSilo.reset()
        }
    }

    override fun length(): Long {
        var length = 0L
        for (pointer in copyOfPointers) {
            length += pointer.blockSilo.length()
        }
        return length
    }

    override fun canWrite(): Boolean {
        var canWrite = true
        for (pointer in copyOfPointers) {
            canWrite = canWrite && pointer.blockSilo.canWrite()
        }
        return canWrite
    }

    override fun isLocked(): Boolean {
        var locked = true
        for (pointer in copyOfPointers) {
            locked = locked && pointer.blockSilo.isLocked()
        }
        return locked
    }

    @Synchronized
    @Throws(IOException::class)
    fun truncateRecords(numberToRemove: Long) {
        var numRemoved = 0L
        for (pointer in openCopyOfPointers) {
            val numRecords = pointer.blockSilo.getNumRecords()
            // Note: the number to remove is dependent on how many have been removed.
            val numToRemoveInThisFile = numberToRemove - numRemoved
            pointer.blockSilo.truncateRecords(numToRemoveInThisFile)
            // If block archive is not the first one (block number 0) and has zero records,
            // then remove this and the associated file.
            if (pointer.blockNumber > 0 && pointer.blockSilo.getNumRecords() == 0L) {
                removeBlockManifest(pointer)
            }
            numRemoved += numRecords
            if (numRemoved >= numberToRemove) {
                break
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun truncateAfterBlockNumber(blockNumber: Long) {
        for (pointer in openCopyOfPointers) {
            // Iterates a snapshot, so removing manifests during the loop is allowed. Manifests
            // wholly above blockNumber are removed, and the one holding it is truncated.
            if (pointer.blockNumber > blockNumber) {
                // All records in the pointer have block num > the given block number.
                // Remove the block manifest.
                removeBlockManifest(pointer)
            } else if (pointer.blockSilo.containsBlock(blockNumber)) {
                // Only need to truncate the block.
                pointer.blockSilo.truncateAfterBlockNumber(blockNumber)
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun containsBlock(blockNumber: Long): Boolean {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockSilo.containsBlock(blockNumber)
        }
        logNullPointer("containsBlock(): blockNumber=$blockNumber")
        return false
    }

    @Synchronized
    @Throws(IOException::class)
    fun generateChecksum(): ByteArray {
        val md5 = MD5Digest()
        populateChecksum(md5)
        return md5.digest().array()
    }

    /**
     * Populate the given `MD5Digest` from every block manifest.
     *
     * The order of the pointers is reversed, so the oldest block manifest is added first.
     *
     * @param md5 The MD5Digest that needs to be populated.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun populateChecksum(md5: MD5Digest) {
        // Get a copy of the pointers.
        val pointers = openCopyOfPointers
        // Feeds manifests oldest first. Changing the order changes the resulting digest.
        for (i in pointers.indices.reversed()) {
            val pointer = pointers[i]
            pointer.blockSilo.populateChecksum(md5)
        }
    }

    /**
     * Dump each block manifest.
     *
     * @param timestamp The timestamp passed to each block manifest's dump.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun dumpBMF(timestamp: Long) {
        for (pointer in openCopyOfPointers) {
            pointer.blockSilo.dumpBMF(timestamp)
        }
    }

    /**
     * Dump each block manifest.
     *
     * @param ext The extension for the dumped bmf file.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun dumpBMF(ext: String) {
        for (pointer in openCopyOfPointers) {
            pointer.blockSilo.dumpBMF(ext)
        }
    }

    /**
     * Write the latest block manifest's header to the given log and output.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun dumpHeader(log: Logger?, out: OutputStream?) {
        // Throws NullPointerException when there are no pointers.
        val silo = getOpenLatestPointer()!!.blockSilo
        silo.dumpHeader(log, out)
    }

    /**
     * This method adds the given block record to the list of indexes.
     *
     * If the block number is -5, a new block number is allocated.
     *
     * @param blockRecord The block record to be added.
     *
     * @returns Returns the block number of the added record.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun addBlockRecord(blockRecord: BlockRecord): Long {
        // -5 asks for a number allocated from the latest manifest.
        if (blockRecord.getBlockNumber() == -5L) {
            blockRecord.setBlockNumber(newBlockNum)
        }
        return addBlockRecordImpl(blockRecord, false)
    }

    /**
     * This method adds the given existing block record to the list of indexes.
     *
     * Unlike [addBlockRecord], no new block number is allocated.
     *
     * @param blockRecord The block record to be added.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun addExistingBlockRecord(blockRecord: BlockRecord) {
        addBlockRecordImpl(blockRecord, true)
    }

    @Synchronized
    @Throws(IOException::class)
    private fun addBlockRecordImpl(blockRecord: BlockRecord, existing: Boolean): Long {
        // Get the first pointer.
        val pointer = getOpenLatestPointerWithNullCheck()
        // Records are only ever appended to the newest manifest. A block number below its start
        // belongs to an older manifest and is refused.
        if (blockRecord.getBlockNumber() < pointer.blockNumber) {
            throw BlockManifestRuntimeException(
                "BMF: Invalid block number. Block number is smaller than latest block archive. blockRecord={}, pointer={}, blockSiloManager={}",
                blockRecord, pointer, this,
            )
        }

        // The new manifest starts at this record's own block number, so it becomes the latest
        // pointer. The record is then added again through the public method and lands in that
        // fresh manifest. Its block number is already set, so no second number is allocated.
        if (shouldStartAnotherPointer(pointer, blockRecord, existing)) {
            // Start the new target block manifest.
            startAnotherBlockManifest(blockRecord.getBlockNumber())

            // Start over. There is now a new pointer that will be appended to the list
            if (existing) {
                addExistingBlockRecord(blockRecord)
            } else {
                addBlockRecord(blockRecord)
            }
        } else {
            if (existing) {
                pointer.blockSilo.addExistingBlockRecord(blockRecord)
            } else {
                pointer.blockSilo.addBlockRecord(blockRecord)
            }
        }
        return blockRecord.getBlockNumber()
    }

    @Throws(IOException::class)
    fun shouldStartAnotherPointer(pointer: Pointer, blockRecord: BlockRecord, existing: Boolean): Boolean {

        // Check the max number of records.
        var reachedLimit: Boolean
        if (existing) {
            // Check if the gap (between the last block and this block) is too large.
            val blockNumber = blockRecord.getBlockNumber()
            val lastBlockNumber = pointer.blockSilo.getLastBlockNum()
            val gap = blockNumber - lastBlockNumber
            // For existing records, a new manifest is started only when the jump from the latest
            // manifest's last block number exceeds MAX_BLOCK_NUMBER_GAP. For example, last 20000
            // and record 30001 give a gap of 10001, which splits.
            reachedLimit = gap > MAX_BLOCK_NUMBER_GAP
            if (reachedLimit) {
                log.info(
                    "MAX GAP REACHED. Starting another BMF. blockNumber={}, lastBlockNumber={}, gap={}, pointer={}, blockRecord={}, {}",
                    blockNumber, lastBlockNumber, gap, pointer, blockRecord, this,
                )
            }
        } else {
            // New records split only on this record count. The gap rule applies only to existing
            // records.
            reachedLimit = pointer.blockSilo.getNumRecords() >= 165000000L
            if (reachedLimit) {
                log.info(
                    "Max number of BMF records reached. Starting another BMF. pointer={}, blockRecord={}, {}",
                    pointer, blockRecord, this,
                )
            }
        }

        // Check the block data length.
        if (!reachedLimit) {
            val manifestSize = manifestSource.getManifestSize(pointer.blockSilo)
            if (manifestSize != null && blockRecord is BackupData) {
                // The size check applies only to BackupData records and is skipped when the size
                // is unknown (null). With a max of 4242538496, a 4,000,000,000-byte manifest plus
                // a 300,000,000-byte record exceeds the limit and starts another manifest.
                reachedLimit = manifestSize + blockRecord.getBackupLength() > maxBlockDataFileSize
                // A single record larger than the whole limit cannot fit in any manifest, so it is
                // rejected instead of starting a new one.
                if (reachedLimit && blockRecord.getBackupLength() > maxBlockDataFileSize) {
                    throw BlockManifestRuntimeException(
                        "BMF: Backup data length may not be greater than max block data length. blockRecord={}, blockSiloManager={}",
                        blockRecord, this,
                    )
                }
            }
        }
        return reachedLimit
    }

    /**
     * This method gets the block record index in the block manifest with the given block number.
     *
     * @param blockNumber The block number.
     *
     * @return The block record index or null if it cannot be found.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun getBlockRecordIndex(blockNumber: Long): BlockRecord? {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockSilo.getBlockRecordIndex(blockNumber)
        }
        logNullPointer("getBlockRecordIndex(): blockNumber=$blockNumber")
        return null
    }

    /**
     * This method gets the block record in the block manifest with the given block number.
     *
     * @param blockNumber The block number.
     *
     * @return The block record or null if it cannot be found.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBlockRecord(blockNumber: Long): BlockRecord? {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockSilo.getBlockRecord(blockNumber)
        }
        logNullPointer("getBlockRecord(): blockNumber=$blockNumber")
        return null
    }

    /**
     * This method gets the block record with the given block number from the block manifest only.
     *
     * @param blockNumber The block number.
     *
     * @return The block record or null if it cannot be found.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBlockRecordFromOnlyBMF(blockNumber: Long): BlockRecord? {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockSilo.getBlockRecordFromOnlyBMF(blockNumber)
        }
        logNullPointer("getBlockRecord(): blockNumber=$blockNumber")
        return null
    }

    @Throws(IOException::class)
    fun findRecordNumber(overallRecordNum: Long): RecordLocator {
        var start: Long = 0
        synchronized(pointerMonitor) {
            // Loop through the pointers.  It is sorted in reverse order.
            for (i in pointers.indices.reversed()) {
                val pointer = pointers[i]
                // Make sure everything is opened.
                pointer.open()
                val numRecords = pointer.blockSilo.getNumRecords()

                // Check the range values.
                if (overallRecordNum < start + numRecords) {
                    return RecordLocator(pointer, overallRecordNum - start)
                }
                start += numRecords
            }
        }
        // This should never happen...
        throw BlockManifestRuntimeException("BMF: Failed to locate record num. overallRecordNum={}", overallRecordNum)
    }

    /**
     * This method gets the block record for the given overall record number.
     *
     * @param overallRecordNum a recordNumber that spans the range of all bmfs.  That is not the size of any one bmf.
     *
     * @return The block record or null if it cannot be found.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun getBlockRecordForRecordNum(overallRecordNum: Long): BlockRecord? {
        val recordLocator = findRecordNumber(overallRecordNum)

        return recordLocator.pointer.blockSilo.getBlockRecordForRecordNum(recordLocator.recordNumberInPointer)
    }


    @get:Synchronized
    @get:Throws(IOException::class)
    val lastBlockNum: Long
        /**
         * This method gets the last block number.
         *
         * @return The last block number of the latest block manifest.
         *
         * @throws IOException
         */
        get() {
            // Get the first pointer.
            val pointer = getOpenLatestPointerWithNullCheck()
            return pointer.blockSilo.getLastBlockNum()
        }

    @get:Synchronized
    @get:Throws(IOException::class)
    val nextBlockNum: Long
        /**
         * This method gets the next available block number.
         *
         * @return The next block number.
         *
         * @throws IOException
         */
        get() {
            // Get the first pointer.
            val pointer = getOpenLatestPointerWithNullCheck()
            return pointer.blockSilo.getNextBlockNum()
        }

    /**
     * Reset the new block number of the latest block manifest.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun resetNewBlockNumber() {
        val pointer = getOpenLatestPointerWithNullCheck()
        pointer.blockSilo.resetNewBlockNumber()
    }

    @get:Synchronized
    @get:Throws(IOException::class)
    val newBlockNum: Long
        /**
         * This method generates the next block number.
         *
         * @return The new block number.
         *
         * @throws IOException
         */
        get() {
            // Get the first pointer.
            val pointer = getOpenLatestPointerWithNullCheck()
            return pointer.blockSilo.getNewBlockNum()
        }

    /**
     * Get the number of records in the block data files.
     *
     * @return The total number of records.
     *
     * @throws IOException
     */
    @get:Synchronized
    @get:Throws(IOException::class)
    val numRecords: Long
        get() = getNumRecordsInternal()

    /**
     * Get the number of records in the all block data files.
     *
     * @return The total number of records.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun getNumRecordsInternal(): Long {
        var numRecords: Long = 0
        synchronized(pointerMonitor) {
            for (pointer in pointers) {
                pointer.open()
                numRecords += pointer.blockSilo.getNumRecords()
            }
        }
        return numRecords
    }

    /**
     * Get the sum of the number of slots in the block manifests.
     *
     * @return The total number of slots.
     *
     * @throws IOException
     */
    @get:Synchronized
    @get:Throws(IOException::class)
    val numSlots: Long
        get() {
            var numSlots: Long = 0
            synchronized(pointerMonitor) {
                for (pointer in pointers) {
                    pointer.open()
                    numSlots += pointer.blockSilo.getNumSlots()
                }
            }
            return numSlots
        }

    /**
     * Get the number of non-removed records (slots).
     *
     * @return The total number of non-removed records (slots).
     *
     * @throws IOException
     */
    @get:Synchronized
    @get:Throws(IOException::class)
    val numberOfNonRemovedRecords: Long
        get() {
            var total: Long = 0
            for (pointer in openCopyOfPointers) {
                total += pointer.blockSilo.getNumberOfNonRemovedRecords()
            }
            return total
        }

    /**
     * This method removes the block from the block manifest with the given block number.
     *
     * @param blockNumber The block number.
     *
     * @return True if the block was removed. False if the block was not found.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun removeBlock(blockNumber: Long): Boolean {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockSilo.removeBlock(blockNumber)
        }
        logNullPointer("removeBlock(): blockNumber=$blockNumber")
        return false
    }

    /**
     * This method removes the block for the given record number.
     *
     * @param overallRecordNum The record number to be removed/
     *
     * @return True if the block associated with the record number was removed.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun removeBlockForRecordNumber(overallRecordNum: Long): Boolean {
        val recordLocator = findRecordNumber(overallRecordNum)

        return recordLocator.pointer.blockSilo.removeBlockForRecordNumber(recordLocator.recordNumberInPointer)
    }

    /**
     * Verify the records of every block manifest, then verify the pointers.
     *
     * @param deep    Parameter in verifying the block.
     * @param control To abort the verification process.
     *
     * @return The number of removed and truncated records.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun verify(deep: Boolean, control: ProgressControl?): Long {
        log.info("MBA: ===== Verifying blocks...{}", this)
        val st = Stopwatch()
        var numRemoved: Long = 0
        for (pointer in openCopyOfPointers) {
            numRemoved += pointer.blockSilo.verify(deep, control)
        }

        // Now verify all pointers.
        val numTruncated = verifyPointers(control as Control?)
        numRemoved += numTruncated
        log.info(
            "MBA: ===== DONE verifying blocks - time(ms)={}, numRemoved={}, {}",
            st.stop(), numRemoved, this,
        )
        return numRemoved
    }

    /**
     * This method makes sure the records of a pointer do not overlap the block numbers of the next newer pointer, truncating any overlap.
     * (See [addBlockRecord])
     *
     * @return The total number of records that were truncated.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun verifyPointers(control: Control?): Long {
        log.info("MBA: ===== Verifying pointers...{}", this)
        val st = Stopwatch()
        var numTruncated: Long = 0
        var previous: Pointer? = null
        for (pointer in openCopyOfPointers) {
            control?.check()
            if (previous != null) {
                // Check if the block numbers overlap.
                val numRecords = pointer.blockSilo.getNumRecords()
                // Pointers run newest first, so previous is the next newer manifest. The record
                // count is taken as the block span from this pointer's start. For example, a
                // manifest starting at 100 with 60 records against a newer one starting at 150
                // gives diff 10, and the last 10 records are truncated.
                val diff = pointer.blockNumber + numRecords - previous.blockNumber
                if (diff > 0) {
                    val d = DebugException(
                        "verifyPointers(): Invalid number of records in pointer!  Truncating diff="
                                + diff + ", pointer=" + pointer + ", previous=" + previous + ", " + this,
                    )
                    log.warn(d.message, d)
                    // Truncate the difference.
                    pointer.blockSilo.truncateRecords(diff)
                    numTruncated += diff
                }
            }
            previous = pointer
        }
        log.info(
            "MBA: ===== DONE verifying pointers - time(ms)={}, numTruncated={}, {}",
            st.stop(), numTruncated, this,
        )
        // The pointer list is logged only when something was truncated.
        if (numTruncated > 0) {
            logPointers(log)
        }
        return numTruncated
    }

    /**
     * Flag the given block to be kept or removed with the given state. If no pointer is found, nothing happens.
     *
     * @param blockNumber The block number.
     * @param keepState   The keepState value to be set.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun markAsKeep(blockNumber: Long, keepState: Byte) {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            pointer.blockSilo.markAsKeep(blockNumber, keepState)
        } else {
            logNullPointer("markAsInUse(): blockNumber=$blockNumber")
        }
    }

    /**
     * Remove the reduction blocks of every block manifest that the given function allows to be removed.
     *
     * @param canRemoveReductionBlockFn Performs the logic for determining if a block can be removed.
     * @param control                   Interrupt the reduction task.
     *
     * @return The number of blocks removed.
     *
     * @throws IOException
     */
    @Synchronized
    @Throws(IOException::class)
    fun removeReductionBlocks(
        canRemoveReductionBlockFn: IBlockManifest.ICanRemoveReductionBlockFn,
        control: ProgressControl,
    ): Long {
        log.info("MBA: ===== Removing reduction blocks... {}, {}", canRemoveReductionBlockFn.toString(), this)
        val st = Stopwatch()
        var numRemoved: Long = 0
        for (pointer in openCopyOfPointers) {
            numRemoved += pointer.blockSilo.removeReductionBlocks(canRemoveReductionBlockFn, control)
        }
        log.info(
            "MBA: ===== DONE removing reduction blocks - time(ms)={}, numRemoved={}, {}, {}",
            st.stop(), numRemoved, canRemoveReductionBlockFn, this,
        )
        return numRemoved
    }


    /**
     * Create a block archive directory for the given block number.  The configured path is used as the path.
     *
     * @param blockNumber The block number.
     *
     * @return The path of the block archive folder.
     */
    private fun makeFolder(blockNumber: Long): String {
        // Create the path.
        val folderName = ManifestSiloFolderName.getFolderName(prefix, blockNumber)
        val path = getManifestPath(folderName)

        // Create directories.
        val dir = fileUtilityService.newFile(path)
        // The mkdir result is not used. The checks below decide success, so an already existing
        // directory is accepted.
        fileUtilityService.mkdir(dir)

        // Check that the folder exists.
        if (dir.exists() && dir.isDirectory) {
            return path
        }
        throw BlockManifestRuntimeException(
            "BMF-ERROR: Failed to make block archive directory! " + dir + ", exists="
                    + dir.exists() + ", isDir=" + dir.isDirectory + ", " + this,
        )
    }

    /**
     * This returns the given folder name resolved against the manifest path.
     *
     * @param path The name of the folder used to store the manifest information.
     *
     * @return The path of the manifest folder.
     */
    fun getManifestPath(path: String): String {
        return "$manifestPath/$path"
    }

    fun logNullPointer(msg: String?) {
        log.warn("Pointer is NULL! {}; {}", msg, this)
    }

    val numberOfPointers: Int
        get() = synchronized(pointerMonitor) { pointers.size }

    /**
     * Log all pointers to the given logger.
     *
     * @param log The logger to write to.
     */
    fun logPointers(log: Logger) {
        synchronized(pointerMonitor) {
            log.info("== POINTERS == : {}", this)
            for (pointer in pointers) {
                log.info("{}", pointer)
            }
        }
    }

    /**
     * Points to a block manifest stored in a folder, starting at a block number.
     */
    inner class Pointer(
        /** The folder of the block manifest. */
        val folder: String,
        /** The starting block number. */
        @JvmField
        val blockNumber: Long,
        @JvmField
        val blockSilo: BlockSilo,
    ) :
        Comparable<Pointer> {
        protected var fileUtilityService: FileUtilityService = FileUtilityService()

        /**
         * Keep track of this object state. This can be different from the block manifest (eg. the block manifest is open but not the pointer)
         */
        private var pointerOpen = false

        /**
         * Open the resources contained in this pointer.
         */
        @Throws(IOException::class)
        fun open() {
            // Only open if it the manager is open and the pointer is not open.
            if (isOpen && !pointerOpen) {
                // Opening only happens while the manager is open. Otherwise the pointer stays
                // closed and a later call retries.
                DataFile.open(blockSilo)
                pointerOpen = true
            }
        }

        /**
         * Close the resources contained in this pointer.
         */
        fun close() {
            if (pointerOpen) {
                // The flag is cleared before closing, so the pointer is treated as closed even if
                // DataFile.close fails.
                pointerOpen = false
                DataFile.close(blockSilo)
            } else {
                if (log.isTraceEnabled) {
                    log.trace("Pointer already closed. {}", this)
                }
            }
        }

        /**
         * Delete the resources contained in this pointer.
         *
         * @return `true` if and only if the files and directory are successfully deleted; `false` otherwise
         */
        fun delete(): Boolean {
            close()
            val deleted: Boolean = blockSilo.delete()

            // If the folder is empty then delete.
            val file = fileUtilityService.newFile(folder)
            if (file.exists() && fileUtilityService.isEmptyDirectory(file)) {
                // The folder is removed only once the manifest's own files are gone and it is
                // empty. The result is true only if both deletions succeed.
                return file.delete() && deleted
            }
            return deleted
        }

        /**
         * Place a tag into the block manifest.  The tag has the name [folder] + "/" + id.
         *
         * @param id The id to be tagged.  (**UGLY**)
         */
        fun tagFolder(id: Long) {
            // Ids of 0 or below write no tag. Tagging failures are only logged, never thrown.
            if (id > 0) {
                val idPath = "$folder/$id"
                var out: OutputStream? = null
                try {
                    // Make sure it is not a link.
                    if (!Files.isSymbolicLink(Paths.get(idPath))) {
                        // The tag file holds the folder name built from the prefix and this
                        // pointer's starting block number.
                        out = fileUtilityService.newFileOutputStream(idPath)
                        out.write(
                            ManifestSiloFolderName.getFolderName(this@BlockSiloManager.prefix, blockNumber)
                                .toByteArray(),
                        )
                    } else {
                        log.warn("Failed to tag block folder! Path is not valid.  idPath={}", idPath)
                    }
                } catch (e: Exception) {
                    log.warn("Failed to tag block folder! idPath={}, message={}", idPath, e.message)
                } finally {
                    // Runs even when no stream was opened, so out may be null here.
                    ioUtilService.close(out)
                }
            }
        }

        override fun compareTo(other: Pointer): Int {
            val thisVal = blockNumber
            val otherVal = other.blockNumber
            // Orders by starting block number only, so two pointers with the same start compare
            // equal.
            return if (thisVal < otherVal) -1 else if (thisVal == otherVal) 0 else 1
        }

        override fun toString(): String {
            val buffer = StringBuilder()
            buffer.append(this::class.java.simpleName).append("@").append(hashCode()).append("[ ")
            buffer.append("blockNumber = ").append(blockNumber)
            buffer.append(", pointerOpen = ").append(pointerOpen)
            buffer.append(", blockManifest = ").append(blockSilo)
            buffer.append("]")
            return buffer.toString()
        }
    }

    ///////////
    // FILTER
    //////////
    private inner class FolderFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            val name = pathname.name
            if (pathname.isDirectory) {
                // Only directories with a fully matching name pass. getValidFolders then deletes
                // those that fail the manifest source's validity check.
                if (name.matches(folderPattern.toRegex())) {
                    return true
                }
            }
            return false
        }
    }


    override fun toString(): String {
        val buffer = StringBuilder()
        buffer.append(this::class.java.simpleName).append("@").append(hashCode()).append("[ ")
        buffer.append("manifestPath = ").append(manifestPath)
        buffer.append(", open = ").append(isOpen)
        buffer.append(", #pointers = ").append(pointers.size)
        buffer.append("]")
        return buffer.toString()
    }

    /**
     * Delete the block's data and metadata.
     *
     * @param blockNumber  The block number of the block to be deleted.
     * @param backupBlock The block to store metadata about the deletion.
     *
     * @return true if both deleted successfully.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun deleteBlock(blockNumber: Long, backupBlock: BackupBlock): Boolean {
        for (p in pointers) {
            if (p.blockSilo.containsBlock(blockNumber)) {
                // The record is removed only when the data deletion succeeds, since &&
                // short-circuits.
                return p.blockSilo.deleteBlockData(blockNumber, backupBlock) && p.blockSilo.removeBlock(
                    blockNumber,
                )
            }
        }
        return false
    }

    /*
    *
    * @return The folder in the path.
    * @throws IOException
    */
    @Throws(IOException::class)
    fun getPointerFolder(blockNumber: Long): String? {
        for (p in pointers) {
            if (p.blockSilo.containsBlock(blockNumber)) {
                // Folder paths are built with "/" in getManifestPath, so this yields the bare
                // folder name.
                val s = p.folder.substring(p.folder.lastIndexOf("/") + 1)
                return s
            }
        }
        return null
    }

    /**
     * Corrupt the block.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun corruptBlock(
        blockNumber: Long,
        backupBlock: BackupBlock,
        corruptBlockMethod: BlockSilo.CorruptBlockMethod,
    ): Boolean {
        for (p in pointers) {
            if (p.blockSilo.containsBlock(blockNumber)) {
                return p.blockSilo.corruptBlock(blockNumber, backupBlock, corruptBlockMethod)
            }
        }
        return false
    }

    /**
     * Corrupt the block metadata record.
     *
     * @param blockNumber  The block number of the metadata to be corrupted.
     * @param backupBlock The block to store metadata about the corruption.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun corruptBlockMetadataRecord(blockNumber: Long, backupBlock: BackupBlock): Boolean {
        for (p in pointers) {
            if (p.blockSilo.containsBlock(blockNumber)) {
                return p.blockSilo.corruptBlockRecord(blockNumber, backupBlock)
            }
        }
        return false
    }

    /**
     * Mark the block as a corrupted block in the block manifest that contains it.
     *
     * @param blockNumber   The block number to be marked as corrupted.
     * @param backupBlock  The block to store metadata about the corruption.
     * @param isRemoved    The removed state passed to the block manifest.
     *
     * @return True if the block was found and corruption marked correctly.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun setToRemovedCorrupted(
        blockNumber: Long,
        backupBlock: BackupBlock,
        isRemoved: Boolean,
    ): Boolean {
        for (p in pointers) {
            if (p.blockSilo.containsBlock(blockNumber)) {
                return p.blockSilo.setToRemovedCorrupted(blockNumber, backupBlock, isRemoved)
            }
        }
        return false
    }

    /**
     * recordNumberInPointer is zero-based within that pointer's manifest.
     */
    inner class RecordLocator(@JvmField val pointer: Pointer, @JvmField val recordNumberInPointer: Long)

    companion object {
        /**
         * Largest allowed jump in block numbers before an existing record starts a new manifest.
         */
        private const val MAX_BLOCK_NUMBER_GAP = 10000

        private val log: Logger = LoggerFactory.getLogger(BlockSiloManager::class.java)

        /**
         * Long.MAX_VALUE has 19 decimal digits.
         */
        private const val DIGITS_UNSIGNED_LONG = 19
    }
}
