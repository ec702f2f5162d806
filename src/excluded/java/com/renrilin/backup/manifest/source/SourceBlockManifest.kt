/*
 * Keeps one fixed-size record per source data block (length, weak checksum, 16-byte MD5, state
 * byte and type byte) in an allocated record file behind a 256-byte header. The record number is
 * the block number minus initialBlockNumber, so appends must arrive in strict sequence, and
 * fillGap pads skipped block numbers with removed records. Removing a block never deletes its
 * record: it writes -2 into the state byte, and -3 marks a corrupted block. Lookups, counts and
 * reduction all read that byte. Appends build the record in the shared writeRecordBuffer before
 * writing it, so those two steps must not be interleaved; the record methods lock on the instance.
 */
package com.renrilin.backup.manifest.source

import com.renrilin.backup.manifest.BackupBlock
import com.renrilin.backup.manifest.BlockManifestRuntimeException
import com.renrilin.backup.manifest.BlockManifestVerify
import com.renrilin.backup.manifest.BlockRecord
import com.renrilin.backup.manifest.IBlockManifest
import com.renrilin.backup.manifest.IBlockManifestHandler
import com.renrilin.backup.manifest.IBlockSilo
import com.renrilin.backup.manifest.SourceBlock
import com.renrilin.backup.manifest.block.IVerifiableBlockManifest
import com.renrilin.crypto.MD5Value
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

import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

import kotlin.text.Charsets

/**
 * Block manifest where each fixed-size record of an AllocatedRecordFile holds
 * the signature of a source data block. Block numbers map to record numbers by
 * subtracting the "initialBlockNumber"; a block number below it is an error.
 * Gaps in the block numbers are filled with removed records so the next block
 * number in the stream always maps to the next record in the file.
 */
class SourceBlockManifest(val initialBlockNumber: Long, recordSize: Int, strategy: IOStrategy?) : AllocatedRecordFile(recordSize, recordSize * NUM_RECORDS_PER_ALLOCATION, BMF_HEADER_SIZE, strategy), IBlockSilo, IDataFile, IVerifiableBlockManifest {
    // initial block number for this block manifest file


    // number of block records skipped because their block number already existed
    var numSkipped: Long = 0
        private set

    // number to be used when asking for a new block number;
    // any operation that changes the number of blocks in the file
    // should reset this
    private var newBlockNumber: kotlin.Long = -1

    // notified when a block is removed from this manifest
    private var handler: IBlockManifestHandler? = null

    /**
     * Builds a manifest with the standard 26-byte RECORD_SIZE and an IO strategy from
     * IOStrategyFactory tied to the shared cache, the path and the initial block number.
     */
    constructor(path: String?, initialBlockNumber: Long, sharedBmfCache: IBlockCache?) : this(initialBlockNumber, RECORD_SIZE, IOStrategyFactory().createStrategyWithSharedCache(sharedBmfCache, path, initialBlockNumber)) {
    }

    /**
     * Clears the skip counter along with whatever the base class resets, so numSkipped counts only
     * since the last cleanup.
     */
    override fun cleanup() {
        super.cleanup()
        numSkipped = 0
    }

    override fun setModifiedHandler(handler: IBlockManifestHandler?) {
        this.handler = handler
    }

    /**
     * After init() the record count may differ, so the cached new-block counter is dropped and
     * will be recomputed from getLastBlockNum() on the next getNewBlockNum() call.
     */
    @Synchronized
    @Throws(IOException::class)
    override fun reset() {
        init()
        resetNewBlockNumber()
    }

    /**
     * Valid record numbers run from 0 to numRecords - 1. A block number below initialBlockNumber
     * maps to a negative record number and is rejected here.
     */
    private fun isRecordNumberValid(recordNum: Long): Boolean {
        return recordNum in 0 until numRecords
    }

    @Synchronized
    @Throws(IOException::class)
    override fun addBlockRecord(blockRecord: BlockRecord): Long {
        val blockNumber = blockRecord.blockNumber
        // Special case for a manifest starting at 0. If block 1 arrives while the file is still
        // empty, a removed record for block 0 is appended first, so block 1 lands at record 1. The
        // inner call passes block number 0, so it cannot re-enter this branch.
        if (blockNumber == 1L && !containsBlock(0) && initialBlockNumber == 0L) {

            // block number 0 is missing; add it as a removed record before block 1
            addBlockRecord(newRemovedRecord(0))
            log.info("Block number 0 added. $this")
        }
        // Serialization must happen after the block-0 insertion above, because that insertion also
        // fills writeRecordBuffer and would overwrite this record's bytes.
        serializeBlockRecord(blockRecord)
        addBlockRecord(blockNumber)
        return blockNumber
    }

    // Same as addBlockRecord() but fills any gap first and skips block numbers that already exist.
    @Synchronized
    @Throws(IOException::class)
    override fun addExistingBlockRecord(blockRecord: BlockRecord) {
        try {
            // fillGap either throws SkipInvalid, which is swallowed below so duplicates are
            // dropped silently apart from the counter, or appends removed records up to
            // blockNumber - 1, so the following addBlockRecord sees blockNumber as the next
            // number.
            fillGap(blockRecord)
            addBlockRecord(blockRecord)
        } catch (ignore: Companion.SkipInvalid) {
            // thrown when the block number is <= the last block number
        }
    }

    /**
     * After checking inputs, fill blocks in gap, will not add the block; call addBlockRecord to add block.
     *
     * @throws SkipInvalid
     * @throws BlockManifestRuntimeException
     * @throws IOException
     */
    @Throws(IOException::class, Companion.SkipInvalid::class)
    private fun fillGap(blockRecord: BlockRecord) {
        val blockNumber: Long
        val lastBlockNumber: Long
        blockNumber = blockRecord.blockNumber
        // Example: initialBlockNumber 100 with 6 records gives a last block number of 105. An
        // incoming 105 or lower is skipped; an incoming 109 gives diff 4.
        lastBlockNumber = getLastBlockNum()
        if (blockNumber <= lastBlockNumber) {
            log.warn("BMF: Skipping existing block number. blockRecord={}, lastBlockNumber={}, blockManifest={}", blockRecord, lastBlockNumber, this)
            numSkipped++
            throw Companion.SkipInvalid
        }
        val diff = blockNumber - lastBlockNumber
        if (diff > 1) {
            // The size limit is checked only when there is a real gap. Example: 164,999,990
            // records with diff 10 reaches 165,000,000 and throws before any padding is written.
            if (getNumRecords() + diff >= MAX_NUMBER_OF_RECORDS) {
                throw BlockManifestRuntimeException("BMF: Maximum number of records exceeded. blockNumber={}, lastBlockNumber={}, diff={}, blockManifest={}", blockNumber, lastBlockNumber, diff, this)
            }
            if (log.isTraceEnabled) {
                log.trace("Filling block record gap - blockNumber=$blockNumber, lastBlockNumber=$lastBlockNumber, diff=$diff, $this")
            }

            // fill in missing block numbers
            for (i in 1 until diff) {
                val removedBlockNumber = lastBlockNumber + i
                addBlockRecord(newRemovedRecord(removedBlockNumber))
            }
        }
    }

    @Throws(IOException::class)
    private fun addBlockRecord(blockNumber: Long) {
        // Rejects block numbers below the base. Below 1, only block 0 is allowed, and only as the
        // very first record of an empty file.
        if (blockNumber < initialBlockNumber) throw BlockManifestRuntimeException("BMF: Invalid block number. blockNumber={}, blockManifest={}", blockNumber, this)
        if (blockNumber < 1) {
            if (blockNumber != 0L || getNumRecords() != 0L) throw BlockManifestRuntimeException("BMF: Invalid block number. blockNumber={}, blockManifest={}", blockNumber, this)
            // A block number of zero is allowed to be added if it is the first one
            log.info("Allowing blockNumber=0 to be added. $this")
        }
        val nextBlockNum = getNextBlockNum()
        // Appending works only for the exact next number, initialBlockNumber + numRecords.
        // Example: base 100 with 3 records accepts only 103; anything else throws instead of
        // misplacing the record.
        if (blockNumber == nextBlockNum) this.writeRecordAtEnd() else {

            // we should never come here; would add records out of order
            throw BlockManifestRuntimeException("BMF: Block out of order. blockNumber=$blockNumber, nextBlockNum=$nextBlockNum, blockManifest=$this")
        }
    }


    @Synchronized
    @Throws(IOException::class)
    override fun removeBlock(blockNumber: Long): Boolean {
        // An out-of-range block number gives an invalid record number, so nothing is written and
        // false is returned.
        val recordNum = getRecordNumberFromBlockNumber(blockNumber)
        return removeBlockForRecordNumber(recordNum)
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getBlockRecordIndex(blockNum: Long): BlockRecord? {
        // Returns null for block numbers outside the stored range. Otherwise it returns the record
        // deserialized from disk, with the block number computed from its position.
        val recordNum = getRecordNumberFromBlockNumber(blockNum)
        if (isRecordNumberValid(recordNum)) {
            val blockRecord = getBlockRecordForRecordNum(recordNum)
            if (blockNum != blockRecord.blockNumber) {
                throw BlockManifestRuntimeException("BMF: Unexpected block record. blockNum={}, blockRecord={}, blockManifest={}", blockNum, blockRecord, this)
            }
            return blockRecord
        } else {
            if (log.isTraceEnabled) {
                log.trace("BMF: Block number not found, invalid record number. blockNum={}, recordNum={}, blockManifest={}", blockNum, recordNum, this)
            }
        }
        return null
    }

    @Throws(IOException::class)
    override fun getNumRecords(): Long {
        return super.getNumRecords()
    }

    @Synchronized
    @Throws(IOException::class)
    override fun removeBlockForRecordNumber(recordNumber: Long): Boolean {
        // Only an in-range record is marked removed, and the handler is told only in that case,
        // with the record number converted back to a block number.
        val removed = remove(recordNumber)
        if (removed && handler != null) {
            handler!!.blockRemoved(getBlockNumberFromRecordNumber(recordNumber))
        }
        return removed
    }

    @Throws(IOException::class)
    private fun remove(recordNum: Long): Boolean {
        return if (isRecordNumberValid(recordNum)) {
            removeBlockRecord(recordNum)
            true
        } else {
            false
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun setStateForRecordNumber(recordNum: Long, state: Byte): Boolean {
        return if (isRecordNumberValid(recordNum)) {
            // Writes the single state byte at offset 24 within the record, leaving the signature
            // bytes untouched.
            super.write(getRecordPosition(recordNum) + stateCol, state)
            true
        } else {
            false
        }
    }

    @Synchronized
    @Throws(IOException::class)
    private fun getStateForRecordNumber(recordNum: Long): Byte {
        return if (isRecordNumberValid(recordNum)) {
            // Out-of-range record numbers read as state 0 rather than throwing.
            super[getRecordPosition(recordNum) + stateCol]
        } else {
            0
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun containsBlock(blockNumber: Long): Boolean {
        return containsRecordNumber(getRecordNumberFromBlockNumber(blockNumber))
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getBlockRecord(blockNum: Long): BlockRecord? {
        // Same lookup as getBlockRecordIndex: null outside the range, else the stored record.
        val recordNum = getRecordNumberFromBlockNumber(blockNum)
        if (isRecordNumberValid(recordNum)) {
            val blockRecord = getBlockRecordForRecordNum(recordNum)
            if (blockNum != blockRecord.blockNumber) {
                throw BlockManifestRuntimeException("BMF: Unexpected block record. blockNum={}, blockRecord={}, blockManifest={}", blockNum, blockRecord, this)
            }
            return blockRecord
        } else {
            if (log.isTraceEnabled) {
                log.trace("BMF: Block number not found, invalid record number. blockNum={}, recordNum={}, blockManifest={}", blockNum, recordNum, this)
            }
        }
        return null
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getBlockRecordForRecordNum(recordNum: Long): BlockRecord {
        if (isRecordNumberValid(recordNum)) {
            // Deserialization takes the block number from the record position, because the record
            // itself holds no block number.
            val record: ByteBuffer = getRecord(recordNum)
            return deserializeBlockRecord(record, getBlockNumberFromRecordNumber(recordNum))
        } else {
            throw BlockManifestRuntimeException("BMF: Invalid record number. recordNum={}, blockManifest={}", recordNum, this)
        }
    }

    /**
     * Truncates this block manifest file after the given blockNumber.
     *
     * @param blockNumber the last block number to remain in this block manifest file
     * @throws IOException if a file operation fails
     */
    @Synchronized
    @Throws(IOException::class)
    override fun truncateAfterBlockNumber(blockNumber: Long) {
        // Example: base 100 and blockNumber 104 truncate from record 5 onward, leaving records
        // 0..4, which are blocks 100..104.
        super.truncateRecordsFromRecordNum(getRecordNumberFromBlockNumber(blockNumber + 1))
    }

    @Synchronized
    @Throws(IOException::class)
    override fun verify(deep: Boolean, control: ProgressControl?): Long {
        return BlockManifestVerify.verify(this, control)
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getLastBlockNum(): Long {
        // Derived from the record count alone. Base 100 with 3 records gives 102; base 0 with an
        // empty file gives -1.
        return initialBlockNumber + getNumRecords() - 1
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getNextBlockNum(): Long {
        return getLastBlockNum() + 1
    }

    @Synchronized
    override fun resetNewBlockNumber() {
        // -1 means "not yet computed", forcing getNewBlockNum to reread the last block number.
        newBlockNumber = -1
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getNewBlockNum(): Long {

        // if we haven't asked for a new number yet, set the saved number
        // either to 0 or the last block num from the manifest
        if (newBlockNumber == -1L) {
            // Example: an empty file at base 0 has last block -1, the counter starts at 0 and the
            // first call returns 1. With last block 102, calls return 103, 104 and so on until the
            // counter is reset, even if no records are added.
            val lastBlockNum = getLastBlockNum()
            if (lastBlockNum == -1L) {
                newBlockNumber = 0
            } else {
                newBlockNumber = lastBlockNum
            }
        }

        // always add 1 to last requested initial
        return ++newBlockNumber
    }

    private fun getBlockNumberFromRecordNumber(recordNumber: Long): Long {
        // Example: base 1000 and record 3 give block 1003; the inverse below maps block 1003 back
        // to record 3.
        return initialBlockNumber + recordNumber
    }

    private fun getRecordNumberFromBlockNumber(blockNumber: Long): Long {
        return blockNumber - initialBlockNumber
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getNumberOfNonRemovedRecords(): Long {
        var total: Long = 0
        val numRecords = this.numRecords
        for (recordNum in 0 until numRecords) {
            // Each record is deserialized; those whose state byte is -2 come back marked removed
            // and are not counted.
            val block = getBlockRecordForRecordNum(recordNum)
            if (!block.isRemoved()) total = total + 1
        }
        return total
    }

    @Throws(IOException::class)
    override fun generateChecksum(): ByteArray {
        val md5 = MD5Digest()
        populateChecksum(md5)
        // Produces an MD5 over the records in record order; populateChecksum feeds only record
        // buffers, not the header.
        return md5.digest().array()
    }

    @Synchronized
    @Throws(IOException::class)
    override fun populateChecksum(md5: MD5Digest) {
        val numRecords = this.numRecords
        for (recordNum in 0 until numRecords) {
            md5.update(getRecord(recordNum))
        }
    }

    @Throws(IOException::class)
    override fun dumpBMF(timestamp: Long) {
        // Example: timestamp 42 produces the file path + ".42.csv".
        dumpBMF("." + timestamp + CSV_EXT)
    }

    @Throws(IOException::class)
    override fun dumpBMF(ext: String) {
        // use() closes the stream even when a write throws. Lines go only to the stream, because
        // the logger argument is null.
        FileOutputStream(path.toString() + ext).use { out -> dumpBMF(null, out) }
    }

    @Throws(IOException::class)
    fun dumpBMFToLog() {
        // Sends every CSV line to this class's logger at debug level; no stream is written.
        dumpBMF(log, null)
    }

    @Synchronized
    @Throws(IOException::class)
    private fun dumpBMF(log: Logger?, out: OutputStream?) {
        // The parameter log shadows the companion logger, so progress messages go to Companion.log
        // at info level while record lines go to the parameter.
        Companion.log.info("Starting dumping BMF")
        val st = Stopwatch()
        val numRecords = getNumRecords()
        dumpHeader(log, out)
        for (i in 0 until numRecords) {
            // Progress is logged at record 0 and then every 100,000 records.
            if (i % 100000 == 0L) {
                Companion.log.info("... dumping BMF: $i/$numRecords")
            }

            // TODO - use next() to be more efficient?
            val block = getBlockRecordForRecordNum(i)
            dump(log, out, block.toBMFRecordString())
        }
        Companion.log.info("DONE dumping BMF $st")
    }

    @Throws(IOException::class)
    override fun dumpHeader(log: Logger?, out: OutputStream?) {
        dump(log, out, csvHeader)
    }

    @Throws(IOException::class)
    private fun dump(log: Logger?, out: OutputStream?, line: String) {
        // Either sink may be null; a line goes to each non-null sink, as UTF-8 with a trailing
        // newline.
        log?.debug(line)
        if (out != null) {
            val bytes = (line + "\n").toByteArray(Charsets.UTF_8)
            out.write(bytes)
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun markAsKeep(blockNumber: Long, keepState: Byte) {
        val recordNum = getRecordNumberFromBlockNumber(blockNumber)
        // An out-of-range block number leaves the file unchanged; the false result is discarded.
        setStateForRecordNumber(recordNum, keepState)
    }

    @Synchronized
    @Throws(IOException::class)
    override fun removeReductionBlocks(canRemoveReductionBlockFn: IBlockManifest.ICanRemoveReductionBlockFn, control: ProgressControl): Long {
        var numRemoved: Long = 0
        var numUpdated: Long = 0
        val numRecords = getNumRecords()
        val path = getPath()
        val st = Stopwatch()
        log.info("Start marking BMF for reduction. numRecords=$numRecords, $canRemoveReductionBlockFn; $path")
        for (recordNum in 0 until numRecords) {
            control.increment()
            // Only states above -2 are processed, so removed (-2), corrupted (-3) and any lower
            // byte values are left as they are.
            val state = getStateForRecordNumber(recordNum)

            // skip blocks that are removed (-2) or corrupted (-3)
            if (state > -2) {

                // remove or reset the state for the block
                if (canRemoveReductionBlockFn.canRemove(state)) {
                    // Uses the private remove(), which writes state -2 but does not notify the
                    // modified handler, unlike removeBlockForRecordNumber.
                    remove(recordNum)
                    numRemoved++
                } else {

                    // update to the current state if it isn't already there
                    val currentState = canRemoveReductionBlockFn.currentState
                    // Surviving blocks are moved to the function's current state; numUpdated
                    // counts only records whose byte actually changed.
                    if (state != currentState) {
                        setStateForRecordNumber(recordNum, currentState)
                        numUpdated++
                    }
                }
            }
            // Logs progress every 100,000 records, skipping record 0. Only numRemoved is returned.
            if (recordNum % 100000 == 0L && recordNum > 0) {
                log.info("... marking FMF for reduction {}/{}, numRemoved={}, numUpdated={}, {}; {}", recordNum, numRecords, numRemoved, numUpdated, canRemoveReductionBlockFn.toString(), path)
            }
        }
        log.info("DONE marking FMF for reduction. time(ms)={}, numRemoved={}, numUpdated={}, numRecords={}, {}; {}", st.stop(), numRemoved, numUpdated, numRecords, canRemoveReductionBlockFn.toString(), path)
        return numRemoved
    }

    @Synchronized
    @Throws(IOException::class)
    override fun getBlockRecordFromOnlyBMF(blockNumber: Long): BlockRecord {
        // convert blockNumber to record number; the record number is not bounds checked
        val recordNum = blockNumber - initialBlockNumber
        // No range check here; out-of-range behavior depends on getRecord.
        val record: ByteBuffer = super.getRecord(recordNum)
        return deserializeBlockRecord(record, blockNumber)
    }

    override fun toString(): String {
        val buffer = StringBuilder()
        buffer.append(super.toString())
        buffer.append(", initialBlockNumber = ").append(initialBlockNumber)
        // The skip count appears only when some records were skipped.
        if (numSkipped > 0) buffer.append(", numSkipped = ").append(numSkipped)
        buffer.append("]")
        return buffer.toString()
    }

    @Synchronized
    @Throws(IOException::class)
    fun setBdfPositionForRecordNumber(recordNum: Long, bdfPosition: Long) {
        // Negative positions are rejected; the record number itself is not range-checked.
        if (bdfPosition < 0) {
            throw BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition=$bdfPosition, $this")
        }
        // BDF_POS_COL is 0, so this 8-byte long occupies the same bytes as sourceLength and
        // sourceWeak.
        super.writeLong(getRecordPosition(recordNum) + BDF_POS_COL, bdfPosition)
    }

    @Synchronized
    @Throws(IOException::class)
    fun setToRemovedCorrupted(recordNum: Long, backupBlock: BackupBlock, isRemoved: Boolean): Boolean {
        // Rebuilds the shared write buffer with just the 8-byte BDF position and writes it at the
        // start of the record. The state byte at offset 24 is then set to -2 (removed) or -3
        // (corrupted). The method always returns true.
        writeRecordBuffer.clear()
        writeRecordBuffer.putLong(backupBlock.bdfPosition) // bdf position
        writeRecordBuffer.flip()
        writeRecordAtPosition(getRecordPosition(recordNum))
        if (isRemoved) {
            super.write(getRecordPosition(recordNum) + stateCol, (-2).toByte())
        } else {
            super.write(getRecordPosition(recordNum) + stateCol, (-3).toByte())
        }
        return true
    }

    private fun serializeBlockRecord(blockRecord: BlockRecord) {
        // Only SourceBlock records can be stored; other BlockRecord types fail the cast.
        val sourceBlock = blockRecord as SourceBlock
        writeRecordBuffer.clear()
        writeRecordBuffer.putInt(sourceBlock.sourceLength)
        writeRecordBuffer.putInt(sourceBlock.sourceWeakChecksum)
        writeRecordBuffer.put(sourceBlock.sourceStrongChecksum.array())
        writeRecordBuffer.put(sourceBlock.state)
        writeRecordBuffer.put(sourceBlock.type)
        // Field order and sizes (4 + 4 + 16 + 1 + 1) must match deserializeBlockRecord and the
        // column constants. flip() leaves the buffer positioned for the following write.
        writeRecordBuffer.flip()
    }

    private fun deserializeBlockRecord(buffer: ByteBuffer, blockNumber: Long): BlockRecord {
        val sourceLen: Int
        val sourceWeak: Int
        val sourceMD5: ByteArray
        val state: Byte
        val type: Byte
        // Reads fields in exactly the order serializeBlockRecord writes them.
        sourceLen = buffer.int
        sourceWeak = buffer.int
        sourceMD5 = ByteArray(SOURCE_MD5_SIZE)
        buffer[sourceMD5]
        state = buffer.get()
        type = buffer.get()
        // Only state -2 sets the removed flag; a corrupted -3 record is returned as a normal block
        // carrying that state.
        val b = SourceBlock(blockNumber, sourceLen, sourceWeak, MD5Value(sourceMD5), state, type)
        // state -2 marks a removed block
        if (state == (-2).toByte()) b.removed()
        return b
    }

    private fun newRemovedRecord(blockNumber: Long): BlockRecord {
        // Used as padding for gaps and for a missing block 0, so those positions keep the
        // block-to-record mapping aligned.
        return SourceBlock.newRemovedBlock(blockNumber)
    }

    private val stateCol: Int
        private get() = STATE_COL

    @Throws(IOException::class)
    private fun removeBlockRecord(recordNum: Long) {
        // state -2 marks a removed block
        setStateForRecordNumber(recordNum, (-2).toByte())
    }

    private val csvHeader: String
        private get() = "blockNumber,sourceLength,sourceWeak,sourceMD5,state"

    @Throws(IOException::class)
    fun getSourceBlock(blockNumber: Long): SourceBlock? {
        // Null when the block number is outside the stored range.
        return getBlockRecord(blockNumber) as SourceBlock?
    }

    @Throws(IOException::class)
    fun getSourceBlockForRecordNum(recordNum: Long): SourceBlock {
        return getBlockRecordForRecordNum(recordNum) as SourceBlock
    }

    companion object {
        private val log = LoggerFactory.getLogger(SourceBlockManifest::class.java)
        // csv file extension for dumpBMF(ext) stats
        private const val CSV_EXT = ".csv"

        // Total size for the BMF header
        const val BMF_HEADER_SIZE = 256

        // number of records to allocate each time the BMF grows
        private const val NUM_RECORDS_PER_ALLOCATION = 10000

        // maximum number of records in one file
        const val MAX_NUMBER_OF_RECORDS = 165000000L

        // BMF record layout - (int) sourceLength, (int) sourceWeak, (byte[16]) sourceMD5, (byte) state, (byte) type
        private const val SOURCE_LENGTH_SIZE = Int.SIZE_BYTES
        private const val SOURCE_WEAK_SIZE = Int.SIZE_BYTES
        /**
         * 128 bits make 16 bytes of MD5 digest.
         */
        private const val SOURCE_MD5_SIZE = 128 / Byte.SIZE_BITS
        private const val STATE_SIZE = Byte.SIZE_BYTES
        private const val TYPE_SIZE = Byte.SIZE_BYTES
        private const val BDF_POS_COL = 0
        private const val SOURCE_LENGTH_COL = 0
        private const val SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE
        private const val SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE
        /**
         * Offsets follow from the sizes: length 0, weak 4, MD5 8, state 24, type 25.
         */
        private const val STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE
        /**
         * TYPE_COL 25 plus one byte gives a RECORD_SIZE of 26, matching what serializeBlockRecord
         * writes.
         */
        private const val TYPE_COL = STATE_COL + STATE_SIZE

        // record size
        const val RECORD_SIZE = TYPE_COL + TYPE_SIZE

        /**
         * A single shared instance is thrown for every skipped block and caught in
         * addExistingBlockRecord.
         */
        object SkipInvalid : Exception() {
            private const val serialVersionUID: Long = 6572713627074243121L

            /**
             * Returning the singleton on deserialization keeps SkipInvalid a single instance.
             */
            private fun readResolve(): Any {
                return SkipInvalid
            }
        }
    }
}
