/*
 * Defines the contract for a block manifest: a data file of block records addressed both by block
 * number and by record number. It provides operations to add, remove, truncate, verify, checksum
 * and dump those records. Reduction cleanup takes an ICanRemoveReductionBlockFn that decides from
 * each block's keep-state byte whether that block may go. The companion builds the common form of
 * that predicate from a single keep-state byte.
 */
package com.renrilin.backup.manifest

import com.renrilin.io.IDataFile
import com.renrilin.io.ProgressControl
import com.renrilin.logging.Logger

import java.io.IOException
import java.io.OutputStream

import kotlin.jvm.JvmStatic

interface IBlockManifest : IDataFile {

    @Throws(IOException::class)
    fun getNumRecords(): Long
    @Throws(IOException::class)
    fun reset()

    fun setModifiedHandler(handler: IBlockManifestHandler?)
    @Throws(IOException::class)
    fun addBlockRecord(blockRecord: BlockRecord): Long
    @Throws(IOException::class)
    fun addExistingBlockRecord(blockRecord: BlockRecord)
    @Throws(IOException::class)
    fun removeBlockForRecordNumber(recordNumber: Long): Boolean
    @Throws(IOException::class)
    fun removeBlock(blockNumber: Long): Boolean
    @Throws(IOException::class)
    fun getBlockRecordIndex(blockNum: Long): BlockRecord?
    @Throws(IOException::class)
    fun getBlockRecordForRecordNum(recordNum: Long): BlockRecord?
    @Throws(IOException::class)
    fun getBlockRecordFromOnlyBMF(blockNumber: Long): BlockRecord?
    @Throws(IOException::class)
    fun getNumberOfNonRemovedRecords(): Long
    @Throws(IOException::class)
    fun getLastBlockNum(): Long
    @Throws(IOException::class)
    fun getNextBlockNum(): Long
    @Throws(IOException::class)
    fun resetNewBlockNumber()
    @Throws(IOException::class)
    fun getNewBlockNum(): Long
    @Throws(IOException::class)
    fun truncateRecords(numberToRemove: Long)
    @Throws(IOException::class)
    fun truncateAfterBlockNumber(blockNumber: Long)
    @Throws(IOException::class)
    fun verify(deep: Boolean, control: ProgressControl?): Long
    @Throws(IOException::class)
    fun generateChecksum(): ByteArray?
    @Throws(IOException::class)
    fun dumpHeader(log: Logger?, out: OutputStream?)
    @Throws(IOException::class)
    fun dumpBMF(timestamp: Long)
    @Throws(IOException::class)
    fun dumpBMF(ext: String)

    @Throws(IOException::class)
    fun markAsKeep(blockNumber: Long, keepState: Byte)
    @Throws(IOException::class)
    fun removeReductionBlocks(canRemoveReductionBlockFn: ICanRemoveReductionBlockFn, control: ProgressControl): Long

    /**
     * Decides for each block, from its keep-state byte, whether removeReductionBlocks may remove
     * it; getCurrentState exposes the state the predicate compares against.
     */
    @SuppressWarnings("NullableProblems")
    interface ICanRemoveReductionBlockFn {
        fun canRemove(blocksKeepBlockState: Byte): Boolean
        fun getCurrentState(): Byte
    }

    companion object {
        @JvmStatic
        fun getCanRemoveReductionBlockFn(keepBlockState: Byte): ICanRemoveReductionBlockFn {
            return object : ICanRemoveReductionBlockFn {
                override fun canRemove(blocksKeepBlockState: Byte): Boolean {
                    return blocksKeepBlockState != keepBlockState
                }

                override fun getCurrentState(): Byte = keepBlockState
            }
        }
    }
}
