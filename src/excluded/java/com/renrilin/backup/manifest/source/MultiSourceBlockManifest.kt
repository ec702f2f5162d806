/*
 * Presents a block manifest split across several on-disk silos as one IMultiBlockManifest,
 * delegating most calls to a SourceBlockSiloManager built at construction. The silo manager
 * creates each silo's SourceBlockManifest through the private MultiSourceManifestSource, which
 * puts a cpbmf file inside the silo folder and gives every silo one shared block cache. Alongside
 * the silos the class holds an optional BlockLookupCache that callers install with
 * setBlockLookupCache. It is written to disk on close, and deleted from disk on clear, delete,
 * reset and every kind of record removal or truncation. Lookups by block number or overall record
 * number go to the silo the manager resolves.
 */
package com.renrilin.backup.manifest.source

import com.renrilin.backup.manifest.BlockRecord
import com.renrilin.backup.manifest.IBlockLookupCacheDelegate
import com.renrilin.backup.manifest.IBlockManifest
import com.renrilin.backup.manifest.IBlockManifestHandler
import com.renrilin.backup.manifest.IMultiBlockManifest
import com.renrilin.backup.manifest.SourceBlock
import com.renrilin.io.DataFileClosedException
import com.renrilin.io.FileUtilityService
import com.renrilin.io.IBlockCache
import com.renrilin.io.IDataFile
import com.renrilin.io.IOStrategyFactory
import com.renrilin.io.ProgressControl
import com.renrilin.logging.Logger

import java.io.File
import java.io.IOException
import java.io.OutputStream

class MultiSourceBlockManifest(manifestPath: String) : IMultiBlockManifest, IBlockLookupCacheDelegate {

    /**
     * Owns the silos; it is created once in init and used by all the delegating methods below.
     */
    val siloManager: SourceBlockSiloManager
    /**
     * Stays null until setBlockLookupCache is called; close and clearCache skip it while it is
     * null, so the class works without one.
     */
    private var possiblyUninitializedBlockLookupCache: BlockLookupCache? = null

    fun getPossiblyUninitializedBlockLookupCache(): BlockLookupCache? {
        return possiblyUninitializedBlockLookupCache
    }

    fun setBlockLookupCache(blockLookupCache: BlockLookupCache?) {
        possiblyUninitializedBlockLookupCache = blockLookupCache
    }

    /**
     * Makes sure the cache's indices are built before returning it; a cache must have been set
     * first, since the !! throws on a null field.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun getInitializedBlockLookupCache(): BlockLookupCache? {
        possiblyUninitializedBlockLookupCache!!.ensureIndicesInitialized()
        return possiblyUninitializedBlockLookupCache
    }

    /**
     * Factory the silo manager uses to open a silo's manifest, to test whether a folder holds one,
     * and to reset the cache that all silo manifests share.
     */
    private class MultiSourceManifestSource : SourceBlockSiloManager.IManifestSource {

        /**
         * Created lazily by the first newManifest call with that call's file path and 4096, then
         * reused for every later manifest, so all silos read through one cache.
         */
        private var sharedBmfCache: IBlockCache? = null
        protected var fileUtilityService: FileUtilityService =  FileUtilityService()

        override fun newManifest(path: String, blockNumber: Long): SourceBlockManifest {

            // Each silo keeps its manifest in a file named cpbmf inside its folder; isFolderValid
            // looks for that same name.
            val newPath = "$path/cpbmf"
            if (sharedBmfCache == null) {
                sharedBmfCache = IOStrategyFactory().createCache(newPath, 4096);
            }

            return SourceBlockManifest(newPath, blockNumber, sharedBmfCache);
        }

        override fun isFolderValid(folder: File?): Boolean {
            val fullBmfPath = fileUtilityService.newFile(folder?.path + "/cpbmf")
            return fullBmfPath.exists()
        }

        /**
         * Does nothing before the first newManifest, when no shared cache exists yet.
         */
        override fun resetCache() {
            if (sharedBmfCache != null) {
                sharedBmfCache!!.resetCache()
            }
        }
    }

    init {
        siloManager = SourceBlockSiloManager(manifestPath, -1, MultiSourceManifestSource() )
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getSourceBlock(blockNumber: Long): SourceBlock? {
        // An open pointer is the silo holding this block number; without one, the miss is logged
        // and null is returned instead of throwing.
        val pointer = this.siloManager.getOpenPointer(blockNumber)
        if (pointer != null) {
            return pointer.blockManifest.getSourceBlock(blockNumber)
        }
        this.siloManager.logNullPointer("getSourceBlock(): blockNumber=$blockNumber")
        return null
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getSourceBlockForRecordNum(overallRecordNum: Long): SourceBlock? {

        // Translates the archive-wide record number into the silo that holds it, plus the record's
        // index within that silo.
        val recordLocator = this.siloManager.findRecordNumber(overallRecordNum)

        // We assume the pointer/DF is open, and we got it from silo manager (which tracks it)
        return recordLocator.pointer.blockManifest.getSourceBlockForRecordNum(recordLocator.recordNumberInPointer)
    }

    @Synchronized
    @Throws(IOException::class)
    fun getNumSkipped(): Long {
        // Sums skipped counts over a copy of the open pointers, passing over null entries and
        // pointers without a manifest; for example, silos reporting 3 and 5 give 8, and no open
        // pointers give 0.
        val pointerArray = this.siloManager.openCopyOfPointers
        var numSkipped: Long = 0

        for (pointer in pointerArray) {
            if (pointer?.blockManifest != null) {
                numSkipped += pointer.blockManifest.numSkipped
            }
        }

        return numSkipped
    }


    override fun getPath(): File {
        return this.siloManager.path
    }

    @Throws(IOException::class)
    override fun open(): IDataFile {
        return this.siloManager.open()
    }

    @Throws(DataFileClosedException::class)
    override fun checkOpen() {
        this.siloManager.checkOpen()
    }

    /**
     * The silos are closed first, then the lookup cache is saved to disk and dropped from memory,
     * so its contents are kept for the next use while the memory is freed.
     */
    override fun close() {
        this.siloManager.close()
        if (possiblyUninitializedBlockLookupCache != null) {
            possiblyUninitializedBlockLookupCache!!.persistToDiskAndClearMemory()
        }
    }

    @Throws(IOException::class)
    override fun clear() {
        this.siloManager.clear()
        clearCache()
    }

    /**
     * Every operation here that clears, resets, deletes, truncates or removes records calls this,
     * so the lookup cache is discarded on disk and in memory rather than patched; adding records
     * or marking keep state leaves it in place.
     */
    private fun clearCache() {
        if (possiblyUninitializedBlockLookupCache != null) {
            possiblyUninitializedBlockLookupCache!!.deleteFromDiskAndClearMemory()
        }
    }

    @Synchronized
    override fun delete(): Boolean {
        // The silo result is held so that the cache is cleared even when the deletion reports
        // false.
        val d: Boolean = this.siloManager.delete()
        clearCache()
        return d
    }

    override fun exists(): Boolean {
        return this.siloManager.exists()
    }

    override fun length(): Long {
        return this.siloManager.length()
    }

    override fun canWrite(): Boolean {
        return this.siloManager.canWrite()
    }


    @Throws(IOException::class)
    override fun getNumRecords(): Long {
        return this.siloManager.numRecords
    }

    @Throws(IOException::class)
    fun getNumSlots(): Long {
        return this.siloManager.numSlots
    }

    @Synchronized
    @Throws(IOException::class)
    override fun reset() {
        this.siloManager.reset()
        clearCache()
    }

    override fun setModifiedHandler(handler: IBlockManifestHandler?) {
        this.siloManager.setModifiedHandler(handler)
    }

    @Throws(IOException::class)
    override fun addBlockRecord(blockRecord: BlockRecord): Long {
        return this.siloManager.addBlockRecord(blockRecord)
    }

    @Throws(IOException::class)
    override fun addExistingBlockRecord(blockRecord: BlockRecord) {
        this.siloManager.addExistingBlockRecord(blockRecord)
    }

    @Throws(IOException::class)
    override fun removeBlockForRecordNumber(recordNumber: Long): Boolean {
        // The cache is cleared before the removal, so it is gone even if the silo manager throws.
        clearCache()
        return this.siloManager.removeBlockForRecordNumber(recordNumber)
    }

    @Throws(IOException::class)
    override fun removeBlock(blockNumber: Long): Boolean {
        clearCache()
        return this.siloManager.removeBlock(blockNumber)
    }

    @Throws(IOException::class)
    fun containsBlock(blockNumber: Long): Boolean {
        return this.siloManager.containsBlock(blockNumber)
    }

    @Throws(IOException::class)
    override fun getBlockRecordIndex(blockNum: Long): BlockRecord? {
        return this.siloManager.getBlockRecordIndex(blockNum)
    }

    @Throws(IOException::class)
    fun getBlockRecord(blockNum: Long): BlockRecord? {
        return this.siloManager.getBlockRecord(blockNum)
    }

    /**
     * Always returns null; it does not consult the silo manager.
     */
    @Throws(IOException::class)
    override fun getBlockRecordFromOnlyBMF(blockNumber: Long): BlockRecord? {
        return null
    }

    @Throws(IOException::class)
    override fun getBlockRecordForRecordNum(recordNum: Long): BlockRecord? {
        return this.siloManager.getBlockRecordForRecordNum(recordNum)
    }

    @Throws(IOException::class)
    override fun getNumberOfNonRemovedRecords(): Long {
        return this.siloManager.getNumberOfNonRemovedRecords()
    }

    @Throws(IOException::class)
    override fun getLastBlockNum(): Long {
        return this.siloManager.getLastBlockNum()
    }

    @Throws(IOException::class)
    override fun getNextBlockNum(): Long {
        return this.siloManager.nextBlockNum
    }

    @Throws(IOException::class)
    override fun resetNewBlockNumber() {
        this.siloManager.resetNewBlockNumber()
    }

    @Throws(IOException::class)
    override fun getNewBlockNum(): Long {
        return this.siloManager.newBlockNum
    }

    @Throws(IOException::class)
    override fun truncateRecords(numberToRemove: Long) {
        clearCache()
        this.siloManager.truncateRecords(numberToRemove)
    }

    @Synchronized
    @Throws(IOException::class)
    override fun truncateAfterBlockNumber(blockNumber: Long) {
        // Here the cache is cleared after truncation, so it stays in place if the truncation
        // throws.
        this.siloManager.truncateAfterBlockNumber(blockNumber)
        clearCache()
    }

    @Throws(IOException::class)
    override fun verify(deep: Boolean, control: ProgressControl?): Long {
        return this.siloManager.verify(deep, control)
    }

    @Throws(IOException::class)
    override fun generateChecksum(): ByteArray? {
        return this.siloManager.generateChecksum()
    }

    @Throws(IOException::class)
    override fun dumpHeader(log: Logger?, out: OutputStream?) {
        this.siloManager.dumpHeader(log, out)
    }

    @Throws(IOException::class)
    override fun dumpBMF(timestamp: Long) {
        this.siloManager.dumpBMF(timestamp)
    }

    @Throws(IOException::class)
    override fun dumpBMF(ext: String) {
        this.siloManager.dumpBMF(ext)
    }

    @Throws(IOException::class)
    override fun markAsKeep(blockNumber: Long, keepState: Byte) {
        this.siloManager.markAsKeep(blockNumber, keepState)
    }

    @Throws(IOException::class)
    override fun removeReductionBlocks(canRemoveReductionBlockFn: IBlockManifest.ICanRemoveReductionBlockFn,
                                       control: ProgressControl): Long {
        clearCache()
        return this.siloManager.removeReductionBlocks(canRemoveReductionBlockFn, control)
    }
}
