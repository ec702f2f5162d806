/*
 * Stores source blocks as fixed-size rows in a BlockManifest: source length, weak checksum, MD5,
 * state byte and type byte. addBlockRecord fills the inherited writeRecordBuffer and then hands it
 * to the superclass by block number. getBlockRecordForRecordNum decodes a row back into a
 * SourceBlock. Removal overwrites only the state byte with -2. New block numbers continue from the
 * last block stored and are then counted in memory.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public final class SourceBlockManifest extends BlockManifest implements ISourceBlockManifest {

    private static final Logger log = Logger.getLogger(SourceBlockManifest.class.getName());

    private static final int SOURCE_LENGTH_SIZE = 4; // int size
    private static final int SOURCE_WEAK_SIZE = 4; // int size
    private static final int SOURCE_MD5_SIZE = 16; // MD5Value byte size 
    private static final int STATE_SIZE = 1; // byte size
    private static final int TYPE_SIZE = 1; // byte size
    // 26
    public static final int RECORD_SIZE = SOURCE_LENGTH_SIZE + SOURCE_WEAK_SIZE + SOURCE_MD5_SIZE + STATE_SIZE
                    + TYPE_SIZE;

    // byte offsets of the columns within a record
    private static final int SOURCE_LENGTH_COL = 0;
    /**
     * With these sizes the columns start at bytes 0, 4, 8, 24 and 25.
     */
    private static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
    private static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;
    private static final int STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
    private static final int TYPE_COL = STATE_COL + STATE_SIZE;

    private static final int ALLOCATE_SIZE = 260000;

    private BlockLookupCache blockLookupCache;
    /**
     * -1 means no number has been derived from the manifest yet; resetBlockNumber puts it back to
     * -1 so the next call reads the last block again.
     */
    private long newBlockNumber = -1;

    public SourceBlockManifest(String manifestPath, long initialBlockNumber) {
        super(manifestPath, ALLOCATE_SIZE, RECORD_SIZE, initialBlockNumber);

    }

    public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
        this.blockLookupCache = blockLookupCache;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        if (blockLookupCache != null) {
            // Unlike MultiSourceBlockManifest.reset, which only clears its cache, this reset also
            // deletes the cache's files.
            blockLookupCache.clear(); // force me to start over
            blockLookupCache.delete(); // and tell me to get rid of old files
        }
    }

    @Override
    public synchronized void resetBlockNumber() throws IOException {
        super.resetBlockNumber();
        newBlockNumber = -1;
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        if (blockLookupCache != null) {
            blockLookupCache.close();
        }
    }

    @Override
    public boolean delete() {
        boolean deleted = super.delete();
        if (blockLookupCache != null) {
            blockLookupCache.delete();
        }
        return deleted;
    }

    public final synchronized long getNewBlockNum() throws IOException {
        // Trace: in an empty manifest getLastBlockNum gives -1, so the counter starts at 0 and the
        // first call returns 1. If the last block is 7, it returns 8, then 9, 10 and so on without
        // reading the file again. Block 0 is never issued here.
        if (newBlockNumber == -1) {
            long lastBlockNum = getLastBlockNum();
            if (lastBlockNum == -1) {
                newBlockNumber = 0;
            } else {
                newBlockNumber = lastBlockNum;
            }
        }
        return ++newBlockNumber;
    }

    @Override
    public final synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        SourceBlock sourceBlock = (SourceBlock) blockRecord;

        long blockNumber = sourceBlock.getBlockNumber();
        // Numbering starts at 1, so when block 1 arrives in a manifest that starts at 0 and lacks
        // block 0, a removed placeholder is written for 0 first. That keeps the records contiguous
        // from 0. The nested call has block number 0 and does not enter this branch again. It also
        // uses writeRecordBuffer, so it must finish before the buffer is filled for block 1.
        if (blockNumber == 1 && !containsBlock(0) && getInitialBlockNumber() == 0) {
            addBlockRecord(newRemovedRecord(0));
            log.info("Block number 0 added. " + this);
        }

        // The puts follow the column order of the offsets above. flip makes the 26 written bytes
        // readable for the superclass write.
        writeRecordBuffer.clear();

        writeRecordBuffer.putInt(sourceBlock.getSourceLength());
        writeRecordBuffer.putInt(sourceBlock.getSourceWeakChecksum());
        // The checksum array must be exactly 16 bytes, or the record would not stay at
        // RECORD_SIZE.
        writeRecordBuffer.put(sourceBlock.getSourceStrongChecksum().array());

        writeRecordBuffer.put(sourceBlock.getState());
        writeRecordBuffer.put(sourceBlock.getType());
        writeRecordBuffer.flip();

        // Call super#addBlockRecord() AFTER populating the writeRecordBuffer
        addBlockRecord(blockNumber);
    }

    @Override
    protected BlockRecord newRemovedRecord(final long blockNumber) throws IOException {
        return SourceBlock.newRemovedBlock(blockNumber);
    }

    public final synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException {
        return (SourceBlock) super.getBlockRecord(blockNumber);
    }

    public final synchronized SourceBlock getSourceBlockForRecordNum(final long recordNumber) throws IOException {
        return (SourceBlock) getBlockRecordForRecordNum(recordNumber);
    }

    @Override
    public final BlockRecord getBlockRecordForRecordNum(final long recordNum) throws IOException {
        // numRecords is an exclusive bound; a record number outside 0..numRecords-1 returns null
        // rather than throwing.
        if (recordNum >= 0 && (recordNum < numRecords)) {
            ByteBuffer record = getRecord(recordNum);
            int sourceLen = record.getInt();
            int sourceWeak = record.getInt();

            byte[] sourceMD5 = new byte[SOURCE_MD5_SIZE];
            record.get(sourceMD5);

            byte state = record.get();
            byte type = record.get();

            // The block number is not stored in the row; it is derived from the record's position.
            long blockNumber = getBlockNumberFromRecordNumber(recordNum);
            SourceBlock block = new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
            // -2 marks a removed block
            if (state == -2) {
                block.removed();
            }
            return block;
        }
        return null;
    }

    @Override
    protected final synchronized boolean setStateForRecordNumber(long recordNumber, byte state) throws IOException {
        // Writes one byte at offset 24 of the record. It returns false when the record number is
        // out of range or getRecordPosition reports -1.
        if (recordNumber >= 0 && recordNumber < numRecords) {
            long recordPosition = getRecordPosition(recordNumber);
            if (recordPosition > -1) {
                super.write(recordPosition + STATE_COL, state);
                return true;
            }
        }
        return false;
    }

    @Override
    protected synchronized byte getStateForRecordNumber(long recordNumber) throws IOException {
        if (recordNumber >= 0 && recordNumber < numRecords) {
            long recordPosition = getRecordPosition(recordNumber);
            if (recordPosition > -1) {
                return super.get(recordPosition + STATE_COL);
            }
        }
        // Out-of-range or unlocated records read as 0, the same as a stored state of 0.
        return 0;
    }

    /**
     * Removes the block for the given recordNum.
     * 
     * @param recordNum
     * @return true if block was removed
     * @throws IOException
     */
    @Override
    protected boolean remove(final long recordNum) throws IOException {
        // The other columns stay intact; getBlockRecordForRecordNum recognises the -2 when reading
        // and marks the block removed.
        return setStateForRecordNumber(recordNum, (byte) -2); // only changing the STATE here
    }

    @Override
    public final void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "blockNumber,sourceLength,sourceWeak,sourceMD5,state");
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append("]");

        return buffer.toString();
    }

}
