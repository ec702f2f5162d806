package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: archive maintenance found bad files and bad blocks.
 */
public class CorruptionDetected extends Transaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 8;

	private final int numBadFiles;
	private final int numBadBlocks;

	public CorruptionDetected(long timestamp, int numBadFiles, int numBadBlocks) {
		super(timestamp, FileId.NULL_ID);
		this.numBadFiles = numBadFiles;
		this.numBadBlocks = numBadBlocks;
	}

	public CorruptionDetected(ByteBuffer buf) {
		super(buf);
		this.numBadFiles = buf.getInt();
		this.numBadBlocks = buf.getInt();
		buf.position(buf.position() + 4);
	}

	public int getNumBadFiles() {
		return numBadFiles;
	}

	public int getNumBadBlocks() {
		return numBadBlocks;
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}

	@Override
	protected void toByteBuffer(ByteBuffer buf) {
		buf.putInt(numBadFiles);
		buf.putInt(numBadBlocks);
		buf.put(new byte[4]);
	}
}
