/*
 * Keeps one fixed-size record per block: an 8-byte block data file position followed by a 1-byte
 * state. The serialize, remove and set methods fill the inherited writeRecordBuffer and then write
 * it at getRecordPosition(recordNum), and deserializeBlockRecord reads the same layout back in the
 * same order. Every write reuses that one buffer, so each fill must be written before the next
 * fill begins.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.block.BlockManifest;
import com.renrilin.io.IBlockCache;
import com.renrilin.io.IOStrategyFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class TargetBlockManifest extends BlockManifest
{
	private static final int BDF_POSITION_SIZE = 8;
	private static final int STATE_SIZE = 1;

	private static final int BDF_POS_COL = 0;
	/**
	 * The state byte follows the position, so it sits at offset 0 + 8 = 8 within a record.
	 */
	private static final int STATE_COL = BDF_POS_COL + BDF_POSITION_SIZE;

	@VisibleForTesting
	public static final int RECORD_SIZE = BDF_POSITION_SIZE + STATE_SIZE;

	public TargetBlockManifest(final String pathPrefix, final long startBlockNumber, final IBlockCache sharedBmfCache)
	{
		// The IO strategy is built from the shared cache, the path prefix and the starting block
		// number.
		super(startBlockNumber, RECORD_SIZE, new IOStrategyFactory().createStrategyWithSharedCache(sharedBmfCache, pathPrefix, startBlockNumber));
	}

	@Override
	public void serializeBlockRecord(final BlockRecord blockRecord)
	{
		writeRecordBuffer.clear();
		writeRecordBuffer.putLong(blockRecord.getBdfPosition());
		writeRecordBuffer.put(blockRecord.getState());
		// Flipping sets the limit to 9 and the position to 0, so the following write sends exactly
		// the bytes just put.
		writeRecordBuffer.flip();
	}

	@Override
	public BlockRecord deserializeBlockRecord(final ByteBuffer buffer, final long blockNumber)
	{
		// Reads the position and then the state, the order serializeBlockRecord writes them; the
		// buffer must start at a record boundary and advances 9 bytes.
		final long bdfPos = buffer.getLong();
		final byte state = buffer.get();
		return new BlockRecord(blockNumber, bdfPos, state);
	}

	@Override
	public BlockRecord newRemovedRecord(final long blockNumber)
	{
		return BlockRecord.newRemovedBlock(blockNumber);
	}

	@Override
	public int getStateCol()
	{
		return STATE_COL;
	}

	@Override
	public void removeBlockRecord(final long recordNum) throws IOException
	{
		writeRecordBuffer.clear();
		writeRecordBuffer.putLong(BlockRecord.POSITION_REMOVED);
		writeRecordBuffer.put(BlockRecord.State.REMOVED);
		writeRecordBuffer.flip();

		this.writeRecordAtPosition(getRecordPosition(recordNum));
	}

	@Override
	public String getCSVHeader()
	{
		return "blockNumber,bdfPosition,state";
	}

	public synchronized void setBdfPositionForRecordNumber(final long recordNum, final long bdfPosition) throws IOException
	{
		// A negative position is refused before anything is written, so the record keeps its old
		// contents.
		if(bdfPosition < 0)
			throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition=" + bdfPosition + ", " + this);

		final long filePos = getRecordPosition(recordNum);
		// Only the 8-byte position column is overwritten; the state byte at offset 8 keeps its
		// value.
		this.writeLong(filePos + BDF_POS_COL, bdfPosition);
	}

	public synchronized boolean setToRemovedCorrupted(final Long recordNum, final BackupBlock backupBlock, final boolean isRemoved) throws IOException
	{
		writeRecordBuffer.clear();
		// The block's current data file position is written back unchanged; only the state byte
		// differs between the two outcomes.
		writeRecordBuffer.putLong(backupBlock.getBdfPosition());
		// -2 marks a removed block, -3 a corrupted one
		writeRecordBuffer.put(isRemoved ? BlockRecord.State.REMOVED : (byte) -3);
		writeRecordBuffer.flip();

		final long recordPosition = getRecordPosition(recordNum);
		writeRecordAtPosition(recordPosition);
		return true;
	}
}
