/*
 * A type 8 transaction log record holding the counts of bad files and bad blocks that archive
 * maintenance found; it is tied to no file and uses FileId.NULL_ID.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: archive maintenance found bad files (which it removed) and bad blocks.
 */
public class CorruptionDetected extends Transaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 8;

	private final int numBadFiles;
	private final long numBadBlocks;

	public CorruptionDetected(long timestamp, int numBadFiles, long numBadBlocks) {
		super(timestamp, FileId.NULL_ID);
		this.numBadFiles = numBadFiles;
		this.numBadBlocks = numBadBlocks;
	}

	/**
	 * Reads the counts in the same order toByteBuffer writes them: a 4-byte int, then an 8-byte
	 * long, which together fill the record's 12 bytes of its own.
	 */
	public CorruptionDetected(ByteBuffer buf) {
		super(buf);
		this.numBadFiles = buf.getInt();
		this.numBadBlocks = buf.getLong();
	}

	public int getNumFilesRemoved() {
		return numBadFiles;
	}

	public long getNumBadBlocks() {
		return numBadBlocks;
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}

	@Override
	protected void toByteBuffer(ByteBuffer buf) {
		buf.putInt(numBadFiles);
		buf.putLong(numBadBlocks);
	}
}
