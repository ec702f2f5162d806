/*
 * Keeps an on-disk table of fixed 9-byte records, one per consecutive block number starting at
 * initialBlockNumber. A block's record number is its block number minus initialBlockNumber, so
 * records never store the block number itself. New records are appended strictly in order through
 * the private addBlockRecord(Long), which writes whatever was last placed in the shared
 * writeRecordBuffer. addExistingBlockRecord first pads any gap with removed records and drops
 * numbers already present. Removal, state and position updates overwrite records in place, and
 * most public methods are synchronized on the instance because they share that buffer and the skip
 * and new-number counters.
 */
package com.renrilin.backup.manifest.target

import com.renrilin.backup.manifest.BackupBlock
import com.renrilin.backup.manifest.BlockManifestRuntimeException
import com.renrilin.backup.manifest.BlockManifestVerify
import com.renrilin.backup.manifest.BlockRecord
import com.renrilin.backup.manifest.IBlockManifest
import com.renrilin.backup.manifest.IBlockManifestHandler
import com.renrilin.backup.manifest.block.IVerifiableBlockManifest
import com.renrilin.hash.MD5Digest
import com.renrilin.io.AllocatedRecordFile
import com.renrilin.io.IBlockCache
import com.renrilin.io.IDataFile
import com.renrilin.io.IOStrategy
import com.renrilin.io.IOStrategyFactory
import com.renrilin.io.ProgressControl
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Stopwatch
import com.google.common.annotations.VisibleForTesting
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * The record size serves both as the per-record size and, multiplied by
 * NUM_RECORDS_PER_ALLOCATION, as the allocation size; with RECORD_SIZE 9 each allocation is 90000
 * bytes, after a 256-byte header.
 */
class TargetBlockManifest(
    val initialBlockNumber: Long,
    recordSize: Int,
    strategy: IOStrategy?
) : AllocatedRecordFile(recordSize, recordSize * NUM_RECORDS_PER_ALLOCATION, BMF_HEADER_SIZE, strategy),
    IDataFile, IVerifiableBlockManifest {

    /**
     * Notified with the block number only when removeBlockForRecordNumber or removeBlock actually
     * overwrote a record; removeReductionBlocks and removeBlockRecord do not call it.
     */
    private var handler: IBlockManifestHandler? = null
    /**
     * Counts blocks that fillGap dropped because their number was not past the last block; cleanup
     * resets it, and toString shows it only when positive.
     */
    private var numSkipped = 0L
    /**
     * -1 means no number has been handed out since construction or resetNewBlockNumber;
     * getNewBlockNum seeds it lazily from the last block number.
     */
    private var newBlockNumber = -1L

    /**
     * Uses the fixed 9-byte RECORD_SIZE and builds the IO strategy from the shared cache, the path
     * and the initial block number.
     */
    constructor(path: String?, initialBlockNumber: Long, sharedBmfCache: IBlockCache?) : this(
        initialBlockNumber, RECORD_SIZE,
        IOStrategyFactory().createStrategyWithSharedCache(sharedBmfCache, path, initialBlockNumber)
    )

    /**
     * Only numSkipped is cleared here; newBlockNumber and the handler keep their values.
     */
    override fun cleanup() {
        super.cleanup()
        numSkipped = 0L
    }

    override fun setModifiedHandler(handler: IBlockManifestHandler?) {
        this.handler = handler
    }

    @Throws(IOException::class)
    @Synchronized
    override fun reset() {
        init()
    }

    /**
     * Valid record numbers run from 0 to numRecords - 1; with 5 records, 0..4 pass. A block number
     * below initialBlockNumber maps to a negative record number and fails.
     */
    private fun isRecordNumberValid(recordNum: Long): Boolean {
        return recordNum >= 0 && recordNum < numRecords
    }

    @Throws(IOException::class)
    @Synchronized
    override fun addBlockRecord(blockRecord: BlockRecord): Long {
        val blockNumber = blockRecord.blockNumber

        // When block 1 arrives first in a manifest that starts at 0, a removed placeholder for
        // block 0 is appended first so block 1 lands at record 1. The nested call carries block 0,
        // so it cannot recurse again, and block 0 is accepted only because the manifest is still
        // empty.
        if (blockNumber == 1L && !containsBlock(0) && initialBlockNumber == 0L) {
            addBlockRecord(newRemovedRecord(0))
            log.info("Block number 0 added. $this")
        }

        // Fills the shared writeRecordBuffer that the following append writes. It must come after
        // any placeholder or gap record, since each of those refills the same buffer.
        serializeBlockRecord(blockRecord)

        addBlockRecord(blockNumber)

        return blockNumber
    }

    @Throws(IOException::class)
    @Synchronized
    override fun addExistingBlockRecord(blockRecord: BlockRecord) {
        // Duplicate or older block numbers raise SkipInvalid inside fillGap and are dropped here
        // silently. For example, with the last block at 10, an incoming block 13 first gets
        // removed records 11 and 12.
        try {
            fillGap(blockRecord)

            addBlockRecord(blockRecord)
        } catch (sie: Companion.SkipInvalid) {
            // skip
        }
    }

    @Throws(Companion.SkipInvalid::class, IOException::class)
    private fun fillGap(blockRecord: BlockRecord) {
        val blockNumber = blockRecord.blockNumber

        // Equals initialBlockNumber + numRecords - 1, so an empty manifest starting at 100 reports
        // 99 and any block from 100 on passes the check below.
        val lastBlockNumber = getLastBlockNum()
        // block numbers already present are skipped, gaps up to the new block number are filled
        // with removed records
        if (blockNumber <= lastBlockNumber) {
            log.warn(
                "BMF: Skipping existing block number. blockRecord={}, lastBlockNumber={}, blockManifest={}",
                blockRecord, lastBlockNumber, this
            )

            numSkipped++

            throw Companion.SkipInvalid
        }

        // check to ensure number of records does not exceed the supported maximum of 165M records
        val diff = blockNumber - lastBlockNumber
        // A diff of 1 is the normal next block; larger values leave a gap that is padded with
        // removed records.
        if (diff > 1) {
            // The check counts the diff - 1 gap records plus the new block itself. The append is
            // refused once the total would reach MAX_NUMBER_OF_RECORDS (165,000,000).
            if (getNumRecords() + diff >= MAX_NUMBER_OF_RECORDS) {
                throw BlockManifestRuntimeException(
                    "BMF: Maximum number of records exceeded. " +
                            "blockNumber={}, lastBlockNumber={}, diff={}, blockManifest={}",
                    blockNumber, lastBlockNumber, diff, this
                )
            }

            if (log.isTraceEnabled) {
                log.trace(
                    "Filling block record gap - blockNumber=" + blockNumber +
                            ", lastBlockNumber=" + lastBlockNumber + ", diff=" + diff + ", " + this
                )
            }

            // Adds diff - 1 records; for lastBlockNumber 10 and blockNumber 13, diff is 3, so it
            // adds blocks 11 and 12.
            for (i in 1 until diff) {
                val removedBlockNumber = lastBlockNumber + i

                addBlockRecord(newRemovedRecord(removedBlockNumber))
            }
        }
    }

    @Throws(IOException::class)
    private fun addBlockRecord(blockNumber: Long) {
        // A block below initialBlockNumber would map to a negative record number.
        if (blockNumber < initialBlockNumber) {
            throw BlockManifestRuntimeException(
                "BMF: Invalid block number. blockNumber={}, blockManifest={}",
                blockNumber, this
            )
        }

        // block number 0 is only allowed as the first record
        if (blockNumber < 1) {
            // Negative block numbers are always rejected, and 0 only while the file has no
            // records.
            if (blockNumber != 0L || getNumRecords() != 0L) {
                throw BlockManifestRuntimeException(
                    "BMF: Invalid block number. blockNumber={}, blockManifest={}",
                    blockNumber, this
                )
            }

            log.info("Allowing blockNumber=0 to be added. $this")
        }

        // Since a record's position implies its block number, only the exact next number may be
        // appended; anything else would shift every later block.
        val nextBlockNum = getNextBlockNum()
        if (blockNumber != nextBlockNum) {
            throw BlockManifestRuntimeException(
                "BMF: Block out of order. blockNumber=" + blockNumber +
                        ", nextBlockNum=" + nextBlockNum + ", blockManifest=" + this
            )
        }

        super.writeRecordAtEnd()
    }

    @Throws(IOException::class)
    @Synchronized
    override fun removeBlock(blockNumber: Long): Boolean {
        // A block number outside the stored range maps to an invalid record number, and the call
        // returns false.
        val recordNum = getRecordNumberFromBlockNumber(blockNumber)

        return removeBlockForRecordNumber(recordNum)
    }

    @Throws(IOException::class)
    override fun getNumRecords(): Long {
        return super.getNumRecords()
    }

    @Throws(IOException::class)
    @Synchronized
    override fun removeBlockForRecordNumber(recordNumber: Long): Boolean {
        // The handler receives the block number converted back from the record number, and only
        // when the record was in range and overwritten.
        val removed = remove(recordNumber)

        if (removed && handler != null) {
            handler!!.blockRemoved(getBlockNumberFromRecordNumber(recordNumber))
        }

        return removed
    }

    @Throws(IOException::class)
    private fun remove(recordNum: Long): Boolean {
        // Out-of-range record numbers are ignored and report false instead of throwing.
        return if (isRecordNumberValid(recordNum)) {
            removeBlockRecord(recordNum)

            true
        } else {
            false
        }
    }

    @Throws(IOException::class)
    fun removeBlockRecord(recordNum: Long) {
        // removed marker: bdf position -2, state -2
        writeRecordBuffer.clear()
        // The whole record is overwritten, replacing the bdf position too. setToRemovedCorrupted
        // instead keeps the block's position.
        writeRecordBuffer.putLong(-2L)
        writeRecordBuffer.put((-2).toByte())
        writeRecordBuffer.flip()
        writeRecordAtPosition(getRecordPosition(recordNum))
    }

    @Throws(IOException::class)
    @Synchronized
    fun setStateForRecordNumber(recordNum: Long, state: Byte): Boolean {
        return if (isRecordNumberValid(recordNum)) {
            // Only the single state byte at offset 8 in the record is written, so the bdf position
            // stays as it was.
            val pos = getRecordPosition(recordNum) + stateCol

            write(pos, state)

            true
        } else {
            false
        }
    }

    @Throws(IOException::class)
    @Synchronized
    private fun getStateForRecordNumber(recordNum: Long): Byte {
        // Out-of-range record numbers read as state 0.
        return if (isRecordNumberValid(recordNum)) {
            get(getRecordPosition(recordNum) + stateCol)
        } else {
            0
        }
    }

    @Throws(IOException::class)
    @Synchronized
    fun containsBlock(blockNumber: Long): Boolean {
        return containsRecordNumber(getRecordNumberFromBlockNumber(blockNumber))
    }

    @Throws(IOException::class)
    @Synchronized
    override fun getBlockRecordIndex(blockNum: Long): BlockRecord? {
        val recordNum = getRecordNumberFromBlockNumber(blockNum)
        // Out-of-range lookups return null here, while getBlockRecordForRecordNum throws for the
        // same case.
        if (isRecordNumberValid(recordNum)) {
            val blockRecord = getBlockRecordForRecordNum(recordNum)
            if (blockNum != blockRecord.blockNumber) {
                throw BlockManifestRuntimeException(
                    "BMF: Unexpected block record. blockNum={}, blockRecord={}, blockManifest={}",
                    blockNum, blockRecord, this
                )
            }

            return blockRecord
        } else {
            if (log.isTraceEnabled) {
                log.trace(
                    "BMF: Block number not found, invalid record number. blockNum={}, recordNum={}, blockManifest={}",
                    blockNum, recordNum, this
                )
            }

            return null
        }
    }

    /**
     * Performs the same lookup as getBlockRecordIndex, returning null for block numbers outside
     * the stored range.
     */
    @Throws(IOException::class)
    @Synchronized
    fun getBlockRecord(blockNum: Long): BlockRecord? {
        val recordNum = getRecordNumberFromBlockNumber(blockNum)
        if (isRecordNumberValid(recordNum)) {
            val blockRecord = getBlockRecordForRecordNum(recordNum)
            if (blockNum != blockRecord.blockNumber) {
                throw BlockManifestRuntimeException(
                    "BMF: Unexpected block record. blockNum={}, blockRecord={}, blockManifest={}",
                    blockNum, blockRecord, this
                )
            }

            return blockRecord
        } else {
            if (log.isTraceEnabled) {
                log.trace(
                    "BMF: Block number not found, invalid record number. blockNum={}, recordNum={}, blockManifest={}",
                    blockNum, recordNum, this
                )
            }

            return null
        }
    }

    @Throws(IOException::class)
    @Synchronized
    override fun getBlockRecordForRecordNum(recordNum: Long): BlockRecord {
        if (isRecordNumberValid(recordNum)) {
            // The bytes are read as a long followed by a byte, matching the order
            // serializeBlockRecord writes them.
            val record = getRecord(recordNum)

            return deserializeBlockRecord(record, getBlockNumberFromRecordNumber(recordNum))
        } else {
            throw BlockManifestRuntimeException(
                "BMF: Invalid record number. recordNum={}, blockManifest={}",
                recordNum, this
            )
        }
    }

    /**
     * Writes the record layout: the 8-byte bdf position at column 0, then the 1-byte state at
     * column 8.
     */
    private fun serializeBlockRecord(blockRecord: BlockRecord) {
        writeRecordBuffer.clear()
        writeRecordBuffer.putLong(blockRecord.bdfPosition)
        writeRecordBuffer.put(blockRecord.state)
        writeRecordBuffer.flip()
    }

    private fun deserializeBlockRecord(buffer: ByteBuffer, blockNumber: Long): BlockRecord {
        val bdfPos = buffer.long
        val state = buffer.get()

        return BlockRecord(blockNumber, bdfPos, state)
    }

    private fun newRemovedRecord(blockNumber: Long): BlockRecord {
        return BlockRecord.newRemovedBlock(blockNumber)
    }

    @Throws(IOException::class)
    @Synchronized
    override fun truncateAfterBlockNumber(blockNumber: Long) {
        // Keeps blockNumber itself. For initialBlockNumber 100 and blockNumber 104, truncation
        // starts at record 5, leaving blocks 100 through 104.
        super.truncateRecordsFromRecordNum(getRecordNumberFromBlockNumber(blockNumber + 1))
    }

    @Throws(IOException::class)
    @Synchronized
    override fun verify(deep: Boolean, control: ProgressControl?): Long {
        // Delegates to BlockManifestVerify with this manifest and the progress control.
        return BlockManifestVerify.verify(this as IVerifiableBlockManifest, control)
    }

    @Throws(IOException::class)
    @Synchronized
    override fun getLastBlockNum(): Long {
        // For example, with initialBlockNumber 100 and 3 records the last block is 102.
        return initialBlockNumber + getNumRecords() - 1
    }

    @Throws(IOException::class)
    @Synchronized
    override fun getNextBlockNum(): Long {
        return getLastBlockNum() + 1
    }

    @Synchronized
    override fun resetNewBlockNumber() {
        newBlockNumber = -1
    }

    @Throws(IOException::class)
    @Synchronized
    override fun getNewBlockNum(): Long {
        // Seeds from the last block once, then each call returns the next number, even if nothing
        // is appended. With the last block at 102, calls return 103, 104, and so on until
        // resetNewBlockNumber.
        if (newBlockNumber == -1L) {
            val lastBlockNum = getLastBlockNum()
            if (lastBlockNum == -1L) {
                // no blocks yet, so the first new block number is 1
                newBlockNumber = 0L
            } else {
                newBlockNumber = lastBlockNum
            }
        }

        newBlockNumber++

        return newBlockNumber
    }

    /**
     * These two conversions are inverses: with initialBlockNumber 100, record 4 is block 104 and
     * block 104 is record 4.
     */
    fun getBlockNumberFromRecordNumber(recordNumber: Long): Long {
        return initialBlockNumber + recordNumber
    }

    fun getRecordNumberFromBlockNumber(blockNumber: Long): Long {
        return blockNumber - initialBlockNumber
    }

    @Throws(IOException::class)
    @Synchronized
    override fun getNumberOfNonRemovedRecords(): Long {
        // Deserializes every record, so the cost grows linearly with the file; both removed gap
        // fillers and explicitly removed blocks are excluded.
        var total = 0L
        val numRecords = numRecords
        for (recordNum in 0 until numRecords) {
            val block = getBlockRecordForRecordNum(recordNum)

            if (!block.isRemoved()) {
                total++
            }
        }

        return total
    }

    @Throws(IOException::class)
    override fun generateChecksum(): ByteArray {
        // The digest covers the raw record bytes in record order; the header is not read.
        val md5 = MD5Digest()

        populateChecksum(md5)

        return md5.digest().array()
    }

    @Throws(IOException::class)
    @Synchronized
    fun populateChecksum(md5: MD5Digest) {
        // Callers may feed the same digest with further data before finishing it.
        val numRecords = numRecords
        for (recordNum in 0 until numRecords) {
            md5.update(getRecord(recordNum))
        }
    }

    @Throws(IOException::class)
    override fun dumpBMF(timestamp: Long) {
        // Produces a file named after the manifest path plus ".<timestamp>.csv".
        dumpBMF(".$timestamp$CSV_EXT")
    }

    @Throws(IOException::class)
    override fun dumpBMF(ext: String) {
        val dumpPath = getPath().toString() + ext

        // use closes the stream even if writing a record fails.
        FileOutputStream(dumpPath).use { out -> dumpBMF(null, out) }
    }

    @Throws(IOException::class)
    fun dumpBMFToLog() {
        // Passes no stream, so each line goes only to the class logger at debug level.
        dumpBMF(log, null)
    }

    @Throws(IOException::class)
    @Synchronized
    private fun dumpBMF(logger: Logger?, out: OutputStream?) {
        log.info("Starting dumping BMF")

        val st = Stopwatch()
        val numRecords = getNumRecords()

        dumpHeader(logger, out)
        for (i in 0 until numRecords) {
            // Logs progress every 100000 records, starting with record 0.
            if (i % 100000 == 0L) {
                log.info("... dumping BMF: $i/$numRecords")
            }

            val blockRecord = getBlockRecordForRecordNum(i)
            val line = blockRecord.toBMFRecordString()

            dump(logger, out, line)
        }

        log.info("DONE dumping BMF $st")
    }

    @Throws(IOException::class)
    override fun dumpHeader(log: Logger?, out: OutputStream?) {
        dump(log, out, csvHeader)
    }

    @Throws(IOException::class)
    private fun dump(log: Logger?, out: OutputStream?, line: String) {
        // Either target may be null; a line goes to each one that is present.
        if (log != null) {
            log.debug(line)
        }

        out?.write(("$line\n").toByteArray())
    }

    @Throws(IOException::class)
    @Synchronized
    override fun markAsKeep(blockNumber: Long, keepState: Byte) {
        // Out-of-range block numbers are ignored, since the false result of
        // setStateForRecordNumber is discarded.
        val recordNum = getRecordNumberFromBlockNumber(blockNumber)

        setStateForRecordNumber(recordNum, keepState)
    }

    @Throws(IOException::class)
    @Synchronized
    override fun removeReductionBlocks(
        canRemoveReductionBlockFn: IBlockManifest.ICanRemoveReductionBlockFn,
        control: ProgressControl
    ): Long {
        var numRemoved = 0L
        var numUpdated = 0L

        val numRecords = getNumRecords()

        val path = getPath()

        val st = Stopwatch()
        log.info("Start marking BMF for reduction. numRecords=$numRecords, $canRemoveReductionBlockFn; $path")

        for (recordNum in 0 until numRecords) {
            control.increment()

            val state = getStateForRecordNumber(recordNum)

            // Covers state -2 (removed) and -3 (corrupted), as written by removeBlockRecord and
            // setToRemovedCorrupted.
            if (state <= -2) {
                // already removed or corrupted, ignore
            } else if (canRemoveReductionBlockFn.canRemove(state)) {
                // Uses the private remove, so the modification handler is not notified and the bdf
                // position becomes -2.
                remove(recordNum)
                numRemoved++
            } else {
                // Surviving records take the function's current state, written only when it
                // differs, and each write counts as an update.
                val currentState = canRemoveReductionBlockFn.currentState

                if (state != currentState) {
                    setStateForRecordNumber(recordNum, currentState)
                    numUpdated++
                }
            }

            // Logs progress every 100000 records, skipping record 0.
            if (recordNum % 100000 == 0L && recordNum > 0) {
                log.info(
                    "... marking FMF for reduction {}/{}, numRemoved={}, numUpdated={}, {}; {}",
                    recordNum, numRecords, numRemoved, numUpdated, canRemoveReductionBlockFn.toString(), path
                )
            }
        }

        log.info(
            "DONE marking FMF for reduction. time(ms)={}, numRemoved={}, numUpdated={}, numRecords={}, {}; {}",
            st.stop(), numRemoved, numUpdated, numRecords, canRemoveReductionBlockFn.toString(), path
        )

        return numRemoved
    }

    @Throws(IOException::class)
    @Synchronized
    override fun getBlockRecordFromOnlyBMF(blockNumber: Long): BlockRecord {
        // Unlike getBlockRecordIndex, this performs no range check before reading.
        val recordNum = blockNumber - initialBlockNumber

        val record = getRecord(recordNum)

        return deserializeBlockRecord(record, blockNumber)
    }

    override fun toString(): String {
        return buildString {
            append(super.toString())
            append(", initialBlockNumber = ").append(initialBlockNumber)

            // The skip count appears only after at least one block was dropped.
            if (numSkipped > 0) {
                append(", numSkipped = ").append(numSkipped)
            }

            append("]")
        }
    }

    @Throws(IOException::class)
    @Synchronized
    fun setBdfPositionForRecordNumber(recordNum: Long, bdfPosition: Long) {
        // Negative positions are refused; -2 is the marker removeBlockRecord writes for removed
        // blocks.
        if (bdfPosition < 0) {
            throw BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition=$bdfPosition, $this")
        }

        // Writes the 8-byte position at column 0 and leaves the state byte untouched.
        writeLong(getRecordPosition(recordNum) + BDF_POS_COL,  bdfPosition)
    }

    @Throws(IOException::class)
    @Synchronized
    fun setToRemovedCorrupted(recordNum: Long, backupBlock: BackupBlock, isRemoved: Boolean): Boolean {
        // Rewrites the whole record with the block's current bdf position and a marker state, and
        // always returns true.
        writeRecordBuffer.clear()
        writeRecordBuffer.putLong(backupBlock.getBdfPosition())
        // state -2 marks the record as removed, -3 as corrupted
        writeRecordBuffer.put(if (isRemoved) (-2).toByte() else (-3).toByte())
        writeRecordBuffer.flip()
        writeRecordAtPosition(getRecordPosition(recordNum))
        return true
    }

    private val stateCol: Int
        get() = STATE_COL

    private val csvHeader: String
        get() = "blockNumber,bdfPosition,state"

    companion object {
        private val log: Logger = LoggerFactory.getLogger(TargetBlockManifest::class.java)
        private const val CSV_EXT = ".csv"

        const val BMF_HEADER_SIZE = 256
        private const val NUM_RECORDS_PER_ALLOCATION = 10000 // 10k block records are ~90kb per allocation
        const val MAX_NUMBER_OF_RECORDS = NUM_RECORDS_PER_ALLOCATION * 16500L // 165M * 9 bytes = 1.48+GB

        private const val BDF_POSITION_SIZE = 8 // long
        private const val STATE_SIZE = 1 // byte
        private const val BDF_POS_COL = 0
        private const val STATE_COL = BDF_POS_COL + BDF_POSITION_SIZE // 8

        @VisibleForTesting
        const val RECORD_SIZE = BDF_POSITION_SIZE + STATE_SIZE

        /**
         * A single shared exception instance lets fillGap tell addExistingBlockRecord to drop a
         * block without adding it.
         */
        object SkipInvalid : Exception() {
            private const val serialVersionUID = 6572713627074243121L

            // keeps the singleton instance on deserialization
            private fun readResolve(): Any = SkipInvalid
        }
    }
}
