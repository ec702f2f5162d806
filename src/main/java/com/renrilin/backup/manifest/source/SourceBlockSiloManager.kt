/*
 * Manages a directory of block manifest folders, each named with a prefix plus the first block
 * number it holds, and presents them to callers as one IDataFile. Each folder is wrapped in a
 * Pointer that pairs the folder path, its starting block number and a SourceBlockManifest created
 * by the injected IManifestSource. The pointers are kept in an array sorted from highest to lowest
 * starting block. Records are written to the newest pointer, and a fresh folder is started when
 * that manifest is full or an existing record lands too far past its last block. Lookups by block
 * number pick the newest pointer that starts at or below it, while lookups by overall record
 * number walk the pointers from oldest to newest adding up record counts; a manifest is opened
 * lazily, and only after open() has been called on the manager.
 */
package com.renrilin.backup.manifest.source

import com.renrilin.backup.manifest.BlockManifestRuntimeException
import com.renrilin.backup.manifest.BlockRecord
import com.renrilin.backup.manifest.IArchiveFileNames
import com.renrilin.backup.manifest.IBlockManifest
import com.renrilin.backup.manifest.IBlockManifestHandler
import com.renrilin.backup.manifest.ManifestSiloFolderName
import com.renrilin.backup.manifest.block.BlockManifest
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
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Source-specific block archive implementation.
 */
class SourceBlockSiloManager(
    manifestPath: String,
    val id: Long, // Used to tag the block folders.
    private val manifestSource: IManifestSource
) : IDataFile {

    /**
     * The prefix length is used to cut the block number out of a folder name when the folders are
     * read back.
     */
    private val prefix = IArchiveFileNames.MULTI_FOLDER_PREFIX
    private val prefixLen = prefix.length
  /**
   * Folder names must be the prefix followed by exactly 19 digits; FolderFilter ignores anything
   * else in the manifest directory.
   */
  private val folderPattern = prefix + """\d{19}"""
    private val fileUtilityService = FileUtilityService()
    private val ioUtilService = IOUtilService()
    private val manifestPath = fileUtilityService.newFile(manifestPath)
    /**
     * Kept so that manifests created later by newPointer get the same modified handler as the
     * existing ones.
     */
    private var handler: IBlockManifestHandler? = null
    /**
     * Always sorted by starting block number, highest first, so index 0 is the newest manifest;
     * the array is replaced as a whole under pointerMonitor and never changed in place, so a copy
     * of it is a stable snapshot.
     */
    private var pointers: Array<Pointer> = arrayOf()
    private val pointerMonitor = Any()
    /**
     * Set by open() and cleared by close(); Pointer.open() checks it, so no manifest is opened
     * while the manager is closed.
     */
    private var open = false

    init {
        // Pointers are loaded at construction, so failing folders are already deleted, and on an
        // empty directory a block 0 folder exists, before open() is called.
        initPointers()
    }



    /**
     * Rebuilds the pointer array from the folders on disk, parsing each pointer's block number
     * from the digits after the prefix; a folder whose digits do not parse as a Long is logged and
     * skipped. When no valid folder is found, a folder for block 0 is created and tagged with the
     * id, so there is a manifest to write to.
     */
    @Synchronized
    private fun initPointers() {
        val list = ArrayList<Pointer>()

        val folders = getValidFolders()
        if (folders.size > 0) {
            for (folder in folders) {
                val name = folder.name
                try {
                    // Nineteen digits can exceed Long.MAX_VALUE, which is one way toLong() raises
                    // NumberFormatException here.
                    val blockNumber = name.substring(prefixLen).toLong()
                    val path = folder.path
                    val pointer = newPointer(blockNumber, path)
                    list.add(pointer)
                } catch (e: NumberFormatException) {
                    log.warn("Invalid block number for  folder {}, e={}, {}", folder, e.toString(), this)
                }
            }
        } else {
            val folder = makeFolder(0L)
            val pointer = newPointer(0L, folder)
            pointer.tagFolder(id)
            list.add(pointer)
        }

        setPointersArray(list)
    }

    /**
     * Returns a snapshot, so callers can loop over it without holding pointerMonitor while the
     * manager appends or removes pointers.
     */
    val copyOfPointers: Array<Pointer>
        get() {
            synchronized(pointerMonitor) {
                return pointers.copyOf()
            }
        }

    /**
     * Same snapshot, but each pointer is asked to open its manifest first; while the manager is
     * closed the pointers stay unopened.
     */
    val openCopyOfPointers: Array<Pointer>
        get() {
            val copy = copyOfPointers
            for (pointer in copy) {
                pointer.open()
            }
            return copy
        }


    /**
     * Every manifest created here gets the current handler; adding the pointer to the array is
     * left to the caller.
     */
    private fun newPointer(blockNumber: Long, path: String): Pointer {
        val manifest = manifestSource.newManifest(path, blockNumber)
        manifest.setModifiedHandler(handler)
        return Pointer(path, blockNumber, manifest)
    }

    /**
     * Sorting descending with Pointer.compareTo keeps the newest manifest at index 0, which
     * openLatestPointer and getOpenPointer rely on.
     */
    private fun setPointersArray(list: MutableList<Pointer>) {
        synchronized(pointerMonitor) {
            list.sortDescending()
            pointers = list.toTypedArray()
        }
    }

    /**
     * Copies the current pointers plus the new one and re-sorts, so the new pointer lands in order
     * by block number even if it is not the highest.
     */
    private fun appendPointer(newPointer: Pointer) {
        synchronized(pointerMonitor) {
            val list = ArrayList<Pointer>(pointers.size + 1)
            for (pointer in pointers) {
                list.add(pointer)
            }
            list.add(newPointer)
            setPointersArray(list)
        }
    }

    /**
     * Pointers are matched by block number rather than identity, so any pointer sharing the
     * removed pointer's starting block is dropped too.
     */
    private fun removePointer(pointerToRemove: Pointer) {
        synchronized(pointerMonitor) {
            val list = ArrayList<Pointer>(pointers.size - 1)
            for (pointer in pointers) {
                if (pointer.blockNumber != pointerToRemove.blockNumber) {
                    list.add(pointer)
                }
            }
            setPointersArray(list)
        }
    }

    /**
     * Asks the manifest source whether each folder accepted by FolderFilter holds a usable
     * manifest; a folder that fails is deleted with all its contents, not just skipped. A null
     * listing from listFiles gives an empty list.
     */
    private fun getValidFolders(): List<File> {
        val validFolders = ArrayList<File>()

        val folders = manifestPath.listFiles(FolderFilter())
        if (folders != null && folders.isNotEmpty()) {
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
     * Creates the folder for a new manifest starting at the given block number, tags it, inserts
     * it into the sorted array and opens it so the following add can write to it at once.
     */
    private fun startAnotherBlockManifest(startingBlockNumber: Long) {
        val folder = makeFolder(startingBlockNumber)
        log.info("Starting another block manifest. {}; {}", folder, this)
        val newPointer = newPointer(startingBlockNumber, folder)
        newPointer.blockManifest.setModifiedHandler(handler)
        newPointer.tagFolder(id)
        appendPointer(newPointer)
        newPointer.open()
    }

    /**
     * Deletes the manifest's files and drops its pointer; if that was the last pointer, the
     * folders are read again, which creates a new block 0 folder when none are left.
     */
    private fun removeBlockManifest(pointer: Pointer) {
        pointer.delete()
        removePointer(pointer)

        if (this.numberOfPointers == 0) {
            initPointers()
            open() // pointers are recreated, need to reset open state.
        }
    }

    /**
     * Reads index 0, the pointer with the highest starting block, under the monitor but opens it
     * outside, so opening the manifest does not hold pointerMonitor; null only when the array is
     * empty.
     */
    private val openLatestPointer:Pointer?
        get() {
            var result: Pointer? = null
            synchronized(pointerMonitor) {
                val len = pointers.size
                result =if (len > 0)pointers[0] else null
            }
            if (result != null) {
                result!!.open()
            }

            return result
        }

    /**
     * Turns a missing latest pointer into a BlockManifestRuntimeException carrying the manager's
     * state, for the write and block-number paths below.
     */
    private val openLatestPointerWithNullCheck: Pointer
        get() {
            val openLatestPointer = this.openLatestPointer
            if (openLatestPointer == null) {
                throw BlockManifestRuntimeException("BMF: Latest pointer is NULL. blockSiloManager={}", this)
            }
            return openLatestPointer
        }

    /**
     * Because pointers are sorted highest first, the first one starting at or below the requested
     * number is the manifest whose range covers it. With pointers starting at 20000, 10000 and 0,
     * block 15000 resolves to the 10000 pointer and block 25000 to the 20000 pointer; a number
     * below every start, such as a negative one, yields null.
     */
    fun getOpenPointer(blockNumber: Long): Pointer? {
        var result: Pointer? = null
        synchronized(pointerMonitor) {
            for (pointer in pointers) {
                if (blockNumber >= pointer.blockNumber) {
                    result = pointer
                    break
                }
            }
        }

        if (result != null) {
            result!!.open()
        }

        return result
    }

    /**
     * close() must come before open() here, because open() returns at once when the manager is
     * already open and would not check the rebuilt pointers.
     */
    @Synchronized
    private fun reloadPointers() {
        close()
        initPointers()
        open()
    }

    /**
     * Applies the handler to every current manifest and stores it so manifests created later get
     * it too.
     */
    fun setModifiedHandler(handler: IBlockManifestHandler?) {
        this.handler = handler
        val pointers = copyOfPointers
        for (pointer in pointers) {
            pointer.blockManifest.setModifiedHandler(handler)
        }
    }

    /**
     * Returns early when already open. Before marking itself open it checks that every pointer's
     * folder still exists; if one is gone, pointers are rebuilt from disk and checked again, and a
     * second FileNotFoundException reaches the caller.
     */
    @Synchronized
     override fun open(): IDataFile {
        if (open) {
            return this
        }

        try {
            verifyPointersExist()
        } catch (e: FileNotFoundException) {
            log.warn("Re-initializing pointers; {}; {}", e.message, this)
            initPointers()
            verifyPointersExist()
        }
        open = true
        return this
    }

    /**
     * Checks only that each folder exists; folder contents are judged by
     * IManifestSource.isFolderValid when pointers are rebuilt.
     */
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

    /**
     * The open flag is cleared before the pointers are closed, so no Pointer.open() call can
     * reopen a manifest afterwards; the manifest source's cache is reset last.
     */
    override fun close() {
        open = false
        val copy = copyOfPointers
        for (pointer in copy) {
            pointer.close()
        }
        manifestSource.resetCache()
    }

    /**
     * Only the newest manifest is checked, and an IOException from it is reported as
     * DataFileClosedException.
     */
    override fun checkOpen() {
        try {
            val latestPointer = openLatestPointer
            if (latestPointer != null) {
                val blockManifest = latestPointer.blockManifest
                blockManifest.checkOpen()
            }
        } catch (e: IOException) {
            throw DataFileClosedException("IOException during checkOpen()! $e, $this")
        }
    }

    /**
     * Deletes every manifest, resets the source cache and reloads, so the manager ends up open on
     * whatever folders remain, or on a fresh block 0 folder when none are left.
     */
    @Synchronized
    override fun clear() {
        delete()
        manifestSource.resetCache()
        reloadPointers()
    }

    @Synchronized
 override fun delete(): Boolean {
        return deletePointers()
    }

    /**
     * Every pointer is deleted even after an earlier failure, because pointer.delete() is
     * evaluated before ok in the conjunction; the result is true only if all deletions succeeded.
     */
    private fun deletePointers(): Boolean {
        var ok = false
        ok = true

        synchronized(pointerMonitor) {
            for (pointer in pointers) {
                ok = pointer.delete() && ok
            }
        }

        return ok
    }

    /**
     * exists, canWrite and isLocked each AND the answer over every manifest, so one manifest
     * answering false makes the whole silo answer false, and an empty pointer array gives true.
     */
    override fun exists(): Boolean {
        var exists = true

        val pointers = copyOfPointers
        for (pointer in pointers) {
            exists = exists && pointer.blockManifest.exists()
        }

        return exists
    }

    override fun getPath(): File {
        return manifestPath
    }

    /**
     * Resets every manifest, newest first, opening each one first while the manager is open.
     */
    @Synchronized
    fun reset() {
        val pointers = openCopyOfPointers
        for (pointer in pointers) {
            pointer.blockManifest.reset()
        }
    }

    override fun length(): Long {
        var length = 0L

        val pointers = copyOfPointers
        for (pointer in pointers) {
            length += pointer.blockManifest.length()
        }

        return length
    }

    override fun canWrite(): Boolean {
        var canWrite = true

        val pointers = copyOfPointers
        for (pointer in pointers) {
            canWrite = canWrite && pointer.blockManifest.canWrite()
        }

        return canWrite
    }

    override fun isLocked(): Boolean {
        var locked = true
        for (pointer in copyOfPointers) {
            locked = locked && pointer.blockManifest.isLocked()
        }
        return locked
    }

    /**
     * Removes records from the end, walking pointers newest first. Each manifest is asked to
     * truncate the whole remaining count, and the running total grows by that manifest's record
     * count taken before truncating. For example, removing 70 with a newest manifest of 50 records
     * passes 70 to it, then 20 to the next one, and the loop stops once the total reaches 70.
     */
    @Synchronized
    fun truncateRecords(numberToRemove: Long) {
        var numRemoved = 0L

        val copy = openCopyOfPointers
        for (pointer in copy) {
            val numRecords = pointer.blockManifest.numRecords
            val numToRemoveInThisFile = numberToRemove - numRemoved
            pointer.blockManifest.truncateRecords(numToRemoveInThisFile)
            // The blockNumber > 0 test keeps the block 0 manifest on disk even when it ends up
            // empty; any other emptied manifest is removed whole.
            if (pointer.blockNumber > 0 && pointer.blockManifest.numRecords == 0L) {
                removeBlockManifest(pointer)
            }
            numRemoved += numRecords

            if (numRemoved >= numberToRemove) {
                break
            }
        }
    }

    /**
     * Manifests that start above the given block are removed whole, and the manifest whose range
     * contains the block keeps records up to it; the loop runs over a snapshot, so removals do not
     * disturb it.
     */
    @Synchronized
    fun truncateAfterBlockNumber(blockNumber: Long) {
        val pointers = openCopyOfPointers
        for (pointer in pointers) {
            if (pointer.blockNumber > blockNumber) {
                removeBlockManifest(pointer)
            } else {
                if (pointer.blockManifest.containsBlock(blockNumber)) {
                    pointer.blockManifest.truncateAfterBlockNumber(blockNumber)
                }
            }
        }
    }

    /**
     * Only the covering manifest is asked; a block number below every manifest start is logged and
     * reported as absent.
     */
    @Synchronized
    fun containsBlock(blockNumber: Long): Boolean {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockManifest.containsBlock(blockNumber)
        }
        logNullPointer("containsBlock(): blockNumber=$blockNumber")
        return false
    }

    /**
     * One digest is fed by every manifest in turn, so the result depends on the manifests' order
     * as well as their contents.
     */
    @Throws(IOException::class)
    @Synchronized
    fun generateChecksum(): ByteArray {
        val md5 = MD5Digest()
        populateChecksum(md5)
        return md5.digest().array()
    }

    @Throws(IOException::class)
    fun populateChecksum(md5: MD5Digest) {
        val pointers = openCopyOfPointers
        // reversed() turns the highest-first array into oldest-first order for the digest.
        for (pointer in pointers.reversed()) {
            pointer.blockManifest.populateChecksum(md5)
        }
    }

    /**
     * Both dumpBMF overloads pass the call to every manifest, newest first.
     */
    fun dumpBMF(timestamp: Long) {
        val pointers = openCopyOfPointers
        for (pointer in pointers) {
            pointer.blockManifest.dumpBMF(timestamp)
        }
    }

    fun dumpBMF(ext: String) {
        val pointers = openCopyOfPointers
        for (pointer in pointers) {
            pointer.blockManifest.dumpBMF(ext)
        }
    }

    /**
     * Writes only the newest manifest's header; with no pointers the !! raises a
     * NullPointerException.
     */
    @Throws(IOException::class)
    fun dumpHeader(log: Logger?, out: OutputStream?) {
        val pointer = openLatestPointer
        val manifest = pointer!!.blockManifest
        manifest.dumpHeader(log, out)
    }

    /**
     * Returns the block number the record was stored under, taken from the newest manifest's
     * newBlockNum when the record has none yet.
     */
    @Synchronized
    fun addBlockRecord(blockRecord: BlockRecord): Long {
        // -5 marks a record that has not been given a block number yet
        if (blockRecord.blockNumber == -5L) {
            blockRecord.blockNumber = getNewBlockNum()
        }

        return this.addBlockRecordImpl(blockRecord, false)
    }

    /**
     * Keeps the record's own block number, and the gap rule, not the record-count rule, decides
     * whether a new manifest is started.
     */
    @Synchronized
    fun addExistingBlockRecord(blockRecord: BlockRecord) {
        this.addBlockRecordImpl(blockRecord, true)
    }

    /**
     * Writes only to the newest manifest, so block numbers below its start are rejected. When a
     * limit is reached, a manifest starting at the record's block number is created and the public
     * add method is called again, re-entering the same monitor, which JVM monitors allow; that
     * call writes to whichever pointer is then newest.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun addBlockRecordImpl(blockRecord: BlockRecord, existing: Boolean): Long {
        val pointer = openLatestPointerWithNullCheck
        if (blockRecord.blockNumber < pointer.blockNumber) {
            throw BlockManifestRuntimeException("BMF: Invalid block number. Block number is smaller than latest block archive. blockRecord={}, pointer={}, blockSiloManager={}", blockRecord, pointer, this)
        }
        if (shouldStartAnotherPointer(pointer, blockRecord, existing)) {
            startAnotherBlockManifest(blockRecord.blockNumber)
            if (existing) {
                addExistingBlockRecord(blockRecord)
            } else {
                addBlockRecord(blockRecord)
            }
        } else {
            if (existing) {
                pointer.blockManifest.addExistingBlockRecord(blockRecord)
            } else {
                pointer.blockManifest.addBlockRecord(blockRecord)
            }
        }
        return blockRecord.blockNumber
    }

    /**
     * Existing records start a new manifest when they would sit more than MAX_BLOCK_NUMBER_GAP
     * past the newest manifest's last block: last block 5000 and record 15001 give a gap of 10001
     * and a new manifest, while a gap of exactly 10000 stays. New records start one when the
     * manifest already holds BlockManifest.MAX_NUMBER_OF_RECORDS.
     */
    fun shouldStartAnotherPointer(pointer: Pointer, blockRecord: BlockRecord, existing: Boolean): Boolean {
        var reachedLimit = false

        if (existing) {
            val blockNumber = blockRecord.blockNumber
            val lastBlockNumber = pointer.blockManifest.lastBlockNum
            val gap = blockNumber - lastBlockNumber
            reachedLimit = gap > MAX_BLOCK_NUMBER_GAP
            if (reachedLimit) {
                log.info("MAX GAP REACHED. Starting another BMF. blockNumber={}, lastBlockNumber={}, gap={}, pointer={}, blockRecord={}, {}", blockNumber, lastBlockNumber, gap, pointer, blockRecord, this)
            }
        } else {
            reachedLimit = pointer.blockManifest.numRecords >= BlockManifest.MAX_NUMBER_OF_RECORDS
            if (reachedLimit) {
                log.info("Max number of BMF records reached. Starting another BMF. pointer={}, blockRecord={}, {}", pointer, blockRecord, this)
            }
        }

        return reachedLimit
    }

    /**
     * Resolves through getOpenPointer like getBlockRecord, but without taking the manager's
     * monitor; a block below every manifest start is logged and gives null.
     */
    fun getBlockRecordIndex(blockNumber: Long): BlockRecord? {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockManifest.getBlockRecordIndex(blockNumber)
        }
        logNullPointer("getBlockRecordIndex(): blockNumber=$blockNumber")
        return null
    }

    @Throws(IOException::class)
    @Synchronized
    fun getBlockRecord(blockNumber: Long): BlockRecord? {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockManifest.getBlockRecord(blockNumber)
        }
        logNullPointer("getBlockRecord(): blockNumber=$blockNumber")
        return null
    }

    /**
     * Maps an overall zero-based record number to a manifest, and a record number inside it, by
     * walking manifests oldest first and summing their record counts. With 100 records in the
     * block 0 manifest and 50 in the next, overall number 120 gives the second manifest and record
     * 20; 150 or more throws BlockManifestRuntimeException.
     */
    @Throws(IOException::class)
    fun findRecordNumber(overallRecordNum: Long): RecordLocator {
        var start = 0L // zero based

        synchronized(pointerMonitor) {
            for (pointer in pointers.reversed()) {
                pointer.open()
                val numRecords = pointer.blockManifest.numRecords
                if (overallRecordNum < start + numRecords) {
                    val recordNum = overallRecordNum - start
                    return RecordLocator(pointer, recordNum)
                }
                start += numRecords
            }
        }

        throw BlockManifestRuntimeException("BMF: Failed to locate record num. overallRecordNum={}", overallRecordNum)
    }

    /**
     * The number is translated by findRecordNumber, so an out-of-range number throws instead of
     * returning null; removeBlockForRecordNumber works the same way.
     */
    @Throws(IOException::class)
    @Synchronized
    fun getBlockRecordForRecordNum(overallRecordNum: Long): BlockRecord? {
        val recordLocator = findRecordNumber(overallRecordNum)
        val manifest = recordLocator.pointer.blockManifest
        return manifest.getBlockRecordForRecordNum(recordLocator.recordNumberInPointer)
    }

    /**
     * These block-number queries all read the newest manifest and throw
     * BlockManifestRuntimeException when there is no pointer.
     */
    @Synchronized
    fun getLastBlockNum(): Long {
        val pointer = openLatestPointerWithNullCheck
        return pointer.blockManifest.lastBlockNum
    }

    @Synchronized
    fun getNextBlockNum(): Long {
        val pointer = openLatestPointerWithNullCheck
        return pointer.blockManifest.nextBlockNum
    }

    fun resetNewBlockNumber() {
        val pointer = openLatestPointerWithNullCheck
        pointer.blockManifest.resetNewBlockNumber()
    }
    @Synchronized
    fun getNewBlockNum(): Long {
        val pointer = openLatestPointerWithNullCheck
        return pointer.blockManifest.newBlockNum
    }

    /**
     * The public getter takes the manager's monitor, then pointerMonitor in numRecordsInternal.
     */
    @get:Synchronized
    val numRecords: Long
        get() = numRecordsInternal

    /**
     * Sums record counts over every manifest, opening each one first while pointerMonitor is held.
     */
    private val numRecordsInternal: Long
        get() {
            var numRecords = 0L

            synchronized(pointerMonitor) {
                for (pointer in pointers) {
                    pointer.open()
                    numRecords += pointer.blockManifest.numRecords
                }
            }

            return numRecords
        }

    /**
     * Sums numSlots over every manifest in the same way and under the same two monitors as
     * numRecords.
     */
    @get:Synchronized
    val numSlots: Long
        get() {
            var numSlots = 0L

            synchronized(pointerMonitor) {
                for (pointer in pointers) {
                    pointer.open()
                    numSlots += pointer.blockManifest.numSlots
                }
            }

            return numSlots
        }

    @Synchronized
    fun getNumberOfNonRemovedRecords(): Long {
        var total = 0L

        val pointers = openCopyOfPointers
        for (pointer in pointers) {
            total += pointer.blockManifest.numberOfNonRemovedRecords
        }

        return total
    }

    /**
     * Only the covering manifest is asked and its answer returned; false when no pointer covers
     * the number.
     */
    @Synchronized
    fun removeBlock(blockNumber: Long): Boolean {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockManifest.removeBlock(blockNumber)
        }
        logNullPointer("removeBlock(): blockNumber=$blockNumber")
        return false
    }

    @Synchronized
    fun removeBlockForRecordNumber(overallRecordNum: Long): Boolean {
        val recordLocator = findRecordNumber(overallRecordNum)
        val manifest = recordLocator.pointer.blockManifest
        return manifest.removeBlockForRecordNumber(recordLocator.recordNumberInPointer)
    }

    /**
     * Each manifest verifies its own blocks, then verifyPointers trims overlaps between
     * neighbouring manifests; the return adds blocks removed and records truncated.
     */
    @Synchronized
    fun verify(deep: Boolean, control: ProgressControl?): Long {
        log.info("MBA: ===== Verifying blocks...{}", this)
        val st = Stopwatch()
        var numRemoved = 0L

        val pointers = openCopyOfPointers
        for (pointer in pointers) {
            numRemoved += pointer.blockManifest.verify(deep, control)
        }

        val numTruncated = verifyPointers(control)
        numRemoved += numTruncated

        log.info("MBA: ===== DONE verifying blocks - time(ms)={}, numRemoved={}, {}", st.stop(), numRemoved, this)
        return numRemoved
    }

    /**
     * Walks newest first, comparing each manifest with the one starting just above it. The
     * starting block plus the record count is taken as the end of a manifest's range, and any
     * excess past the next start is truncated: a manifest starting at 0 with 10005 records, below
     * one starting at 10000, gives diff 5 and loses 5 records. The pointers are logged when
     * anything was truncated.
     */
    @Synchronized
    fun verifyPointers(control: Control?): Long {
        log.info("MBA: ===== Verifying pointers...{}", this)
        val st = Stopwatch()
        var numTruncated = 0L
        var previous: Pointer? = null

        val pointers = openCopyOfPointers
        for (pointer in pointers) {
            control?.check()
            if (previous != null) {
                val manifest = pointer.blockManifest
                val numRecords = manifest.numRecords
                val diff = pointer.blockNumber + numRecords - previous.blockNumber
                if (diff > 0) {
                    val d = DebugException("verifyPointers(): Invalid number of records in pointer!  Truncating diff=" + diff + ", pointer=" + pointer + ", previous=" + previous + ", " + this)
                    log.warn(d.message, d)
                    pointer.blockManifest.truncateRecords(diff)
                    numTruncated += diff
                }
            }
            previous = pointer
        }

        log.info("MBA: ===== DONE verifying pointers - time(ms)={}, numTruncated={}, {}", st.stop(), numTruncated, this)
        if (numTruncated > 0) {
            logPointers(log)
        }

        return numTruncated
    }

    /**
     * Sets the keep state on the covering manifest only; an uncovered block number is just logged.
     */
    @Synchronized
    fun markAsKeep(blockNumber: Long, keepState: Byte) {
        val pointer = getOpenPointer(blockNumber)
        if (pointer != null) {
            pointer.blockManifest.markAsKeep(blockNumber, keepState)
        } else {
            logNullPointer("markAsInUse(): blockNumber=$blockNumber")
        }
    }


    /**
     * The predicate is applied by each manifest in turn, newest first, and the numbers of removed
     * blocks are added up.
     */
    @Synchronized
    fun removeReductionBlocks(canRemoveReductionBlockFn: IBlockManifest.ICanRemoveReductionBlockFn, control: ProgressControl): Long {
        log.info("MBA: ===== Removing reduction blocks... {}, {}", canRemoveReductionBlockFn.toString(), this)
        val st = Stopwatch()
        var numRemoved = 0L

        val pointers = openCopyOfPointers
        for (pointer in pointers) {
            numRemoved += pointer.blockManifest.removeReductionBlocks(canRemoveReductionBlockFn, control)
        }

        log.info("MBA: ===== DONE removing reduction blocks - time(ms)={}, numRemoved={}, {}, {}", st.stop(), numRemoved, canRemoveReductionBlockFn, this)
        return numRemoved
    }


    /**
     * The name built here must match folderPattern, or initPointers will not find the folder on
     * reload. Success is judged by checking the directory afterwards, not by mkdir's result, and a
     * missing or non-directory path throws.
     */
    private fun makeFolder(blockNumber: Long): String {
        val folderName = ManifestSiloFolderName.getFolderName(prefix, blockNumber)
        val path = getManifestPath(folderName)
        val dir = fileUtilityService.newFile(path)
        fileUtilityService.mkdir(dir)
        if (dir.exists() && dir.isDirectory) {
            return path
        }
        throw BlockManifestRuntimeException("BMF-ERROR: Failed to make block archive directory! $dir, exists=${dir.exists()}, isDir=${dir.isDirectory}, $this")
    }

    fun getManifestPath(path: String): String {
        return manifestPath.toString() + "/" + path
    }

    fun logNullPointer(msg: String?) {
        log.warn("Pointer is NULL! {}; {}", msg, this)
    }

    val numberOfPointers: Int
        get() {
            synchronized(pointerMonitor) {
                return pointers.size
            }
        }

    /**
     * Logging under pointerMonitor keeps the listing to a single version of the array.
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
     * Inner classes
     */
    inner class Pointer(
        val folder: String,
        val blockNumber: Long,
        val blockManifest: SourceBlockManifest
    ) : Comparable<Pointer> {

        /**
         * Tracks whether this pointer opened its manifest, so open() and close() each act on the
         * manifest at most once per cycle.
         */
        private var pointerOpen = false
        protected var fileUtilityService = FileUtilityService()

        /**
         * Does nothing while the manager is closed, so pointers touched before open() stay closed
         * and are opened on a later access.
         */
        fun open() {
            if (open && !pointerOpen) {
                DataFile.open(blockManifest as IDataFile)
                pointerOpen = true
            }
        }

        /**
         * A repeated close only writes a trace message.
         */
        fun close() {
            if (pointerOpen) {
                pointerOpen = false
                DataFile.close(blockManifest as IDataFile)
            } else {
                if (log.isTraceEnabled) {
                    log.trace("Pointer already closed. {}", this)
                }
            }
        }

        /**
         * Closes this pointer, deletes its block manifest and removes the folder if it is left empty.
         */
        fun delete(): Boolean {
            close()

            var deleted = blockManifest.delete()
            val file = fileUtilityService.newFile(folder)
            if (file.exists() && fileUtilityService.isEmptyDirectory(file)) {
                deleted = file.delete() && deleted
            }

            return deleted
        }

        fun tagFolder(id: Long) {
            // An id of zero or less leaves the folder untagged.
            if (id > 0) {
                val idPath = "$folder/$id"
                // Writes the folder name into a file named after the id, unless that path is a symbolic link.
                var out: FileOutputStream? = null
                try {
                    if (!Files.isSymbolicLink(Paths.get(idPath))) {
                        out = fileUtilityService.newFileOutputStream(idPath)
                        val folderName = ManifestSiloFolderName.getFolderName(prefix, blockNumber)
                        val bytes = folderName.toByteArray()
                        out.write(bytes)
                    } else {
                        log.warn("Failed to tag block folder! Path is not valid.  idPath={}", idPath)
                    }
                } catch (e: Exception) {
                    // Failures are logged, not rethrown, so a folder that cannot be tagged is
                    // still used.
                    log.warn("Failed to tag block folder! idPath={}, message={}", idPath, e.message)
                } finally {
                    // Runs even when the write fails; out is still null when the path was a
                    // symbolic link.
                    ioUtilService.close(out)
                }
            }
        }

        /**
         * Orders by starting block ascending; comparing instead of subtracting avoids overflow
         * when block numbers are far apart, and setPointersArray sorts descending with this order.
         */
        override fun compareTo(other: Pointer): Int {
            val thisVal = this.blockNumber
            val otherVal = other.blockNumber
            return if (thisVal < otherVal) -1 else if (thisVal == otherVal) 0 else 1
        }

        override fun toString(): String {
            val buffer = StringBuilder()
            buffer.append(javaClass.simpleName).append("@").append(hashCode()).append("[ ")
            buffer.append("blockNumber = ").append(blockNumber)
            buffer.append(", pointerOpen = ").append(pointerOpen)
            buffer.append(", blockManifest = ").append(blockManifest)
            buffer.append("]")
            return buffer.toString()
        }
    }

    /**
     * Result of findRecordNumber: the manifest holding the record and the zero-based record number
     * inside it.
     */
    inner class RecordLocator(
        val pointer: Pointer,
        val recordNumberInPointer: Long
    )

    /**
     * Creates the manifests and judges folders: initPointers deletes any folder for which
     * isFolderValid returns false, and close() and clear() call resetCache.
     */
    interface IManifestSource {
        fun resetCache()
        fun newManifest(path: String, blockNumber: Long): SourceBlockManifest

        fun isFolderValid(folder: File?): Boolean
    }

    /**
     * Builds a Regex from folderPattern for each entry, and accepts only directories whose whole
     * name matches it.
     */
    private inner class FolderFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            val name = pathname.name
            return pathname.isDirectory && name.matches(folderPattern.toRegex())
        }
    }

    /**
     * Used in this class's log messages and exceptions; it reads the pointers size without taking
     * pointerMonitor.
     */
    override fun toString(): String {
        val buffer = StringBuilder()
        buffer.append(javaClass.simpleName).append("@").append(hashCode()).append("[ ")
        buffer.append("manifestPath = ").append(manifestPath)
        buffer.append(", open = ").append(open)
        buffer.append(", #pointers = ").append(pointers.size)
        buffer.append("]")
        return buffer.toString()
    }


    companion object {
        private val log = LoggerFactory.getLogger(SourceBlockSiloManager::class.java)
        /**
         * Largest allowed distance between an existing record's block number and the newest
         * manifest's last block before a new manifest is started.
         */
        private const val MAX_BLOCK_NUMBER_GAP = 10000
    }


}
