/*
 * Defines the fixed-size binary record for source blocks in one manifest silo, and converts
 * between SourceBlock objects and those bytes. A record is 26 bytes: a 4-byte length, a 4-byte
 * weak checksum, a 16-byte MD5, a state byte and a type byte. BlockManifest handles storage
 * through an IO strategy built on the cache shared between silos. This class supplies the record
 * layout, the state column used to mark records removed, and typed SourceBlock reads.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBlockSilo;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.block.BlockManifest;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.IBlockCache;
import com.renrilin.io.IOStrategyFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class SourceBlockManifest extends BlockManifest implements IBlockSilo
{
    private static final int SOURCE_LENGTH_SIZE = 4;
    private static final int SOURCE_WEAK_SIZE = 4;
    private static final int SOURCE_MD5_SIZE = 16;
    private static final int STATE_SIZE = 1;
    private static final int TYPE_SIZE = 1;

    private static final int SOURCE_LENGTH_COL = 0;
    /**
     * Each column starts where the previous one ends: length at 0, weak at 4, MD5 at 8, state at
     * 24 and type at 25.
     */
    private static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
    private static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;
    private static final int STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
    private static final int TYPE_COL = STATE_COL + STATE_SIZE;

    /**
     * Size in bytes of a single record. SOURCE_LENGTH_SIZE + SOURCE_WEAK_SIZE + SOURCE_MD5_SIZE + STATE_SIZE +
     * TYPE_SIZE
     */
	@VisibleForTesting
	static final int RECORD_SIZE = TYPE_COL + TYPE_SIZE;

    public SourceBlockManifest(String parentPath, long initialBlockNumber, IBlockCache sharedBmfCache)
    {
        // The IO strategy reads and writes through the shared cache, keyed by the silo's path and
        // initial block number.
        super(initialBlockNumber, RECORD_SIZE, new IOStrategyFactory().createStrategyWithSharedCache(sharedBmfCache, parentPath, initialBlockNumber));
    }

    public synchronized void reset() throws IOException
    {
        super.reset();
        // The new-block counter is reset only after the base reset has run.
        resetNewBlockNumber();
    }

    public void serializeBlockRecord(BlockRecord blockRecord)
    {
        SourceBlock sourceBlock = (SourceBlock) blockRecord;
        // writeRecordBuffer is reused for every record: it is cleared, filled in column order,
        // then flipped so that its bytes can be read from position 0.
        writeRecordBuffer.clear();
        writeRecordBuffer.putInt(sourceBlock.getSourceLength());
        writeRecordBuffer.putInt(sourceBlock.getSourceWeakChecksum());
        // The MD5 array must be SOURCE_MD5_SIZE bytes long, otherwise the state and type bytes are
        // written at other offsets than STATE_COL and TYPE_COL.
        writeRecordBuffer.put(sourceBlock.getSourceStrongChecksum().array());
        writeRecordBuffer.put(sourceBlock.getState());
        writeRecordBuffer.put(sourceBlock.getType());
        writeRecordBuffer.flip();
    }

    /**
     * Reads the fields in the same order serializeBlockRecord writes them, starting at the
     * buffer's current position. The block number is not part of the record; the caller supplies
     * it.
     */
    public BlockRecord deserializeBlockRecord(ByteBuffer buffer, long blockNumber)
    {
        int sourceLen = buffer.getInt();
        int sourceWeak = buffer.getInt();

        byte[] sourceMD5 = new byte[SourceBlockManifest.SOURCE_MD5_SIZE];
        buffer.get(sourceMD5);

        byte state = buffer.get();
        byte type = buffer.get();
        SourceBlock b = new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
        // -2 marks a removed record
        if (state == BlockRecord.State.REMOVED) {
            b.removed();
        }
        return b;
    }

    public BlockRecord newRemovedRecord(long blockNumber)
    {
        return SourceBlock.newRemovedBlock(blockNumber);
    }

    public int getStateCol()
    {
        return STATE_COL;
    }

    public void removeBlockRecord(long recordNum) throws IOException
    {
        // Removal overwrites only the state byte at STATE_COL; the record keeps its slot and its
        // other bytes.
        setStateForRecordNumber(recordNum, BlockRecord.State.REMOVED);
    }

    public String getCSVHeader()
    {
        // The header has no type column, even though each record stores a type byte.
        return "blockNumber,sourceLength,sourceWeak,sourceMD5,state";
    }

    public SourceBlock getSourceBlock(long blockNumber) throws IOException
    {
        return (SourceBlock) getBlockRecord(blockNumber);
    }

    public SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException
    {
        return (SourceBlock) getBlockRecordForRecordNum(recordNum);
    }

}
