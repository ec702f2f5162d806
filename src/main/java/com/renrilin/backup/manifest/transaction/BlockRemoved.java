/*
 * A transaction recording that a numbered block was removed. It is tied to no file, so it carries
 * FileId.NULL_ID. After the common Transaction header, its fixed-length payload is the 8-byte
 * block number followed by 4 zero filler bytes, making 12 bytes. The ByteBuffer constructor reads
 * the header through the superclass and then reads the payload in the same order.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class BlockRemoved extends Transaction implements Comparable<BlockRemoved> {

	private static final long serialVersionUID = -4677836487076092061L;

	public static final byte TYPE = 5;
	private static final int FILLER_SIZE = 4;
	private static final byte[] FILLER = new byte[FILLER_SIZE]; 
	
	private final long blockNumber;

	public BlockRemoved(long timestamp, long blockNumber) {
		super(timestamp, FileId.NULL_ID);
		this.blockNumber = blockNumber;
	}

	private BlockRemoved(byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	/**
	 * Skips the 4 filler bytes so the buffer ends positioned at the start of the next record.
	 */
	public BlockRemoved(ByteBuffer buf) {
		super(buf);
		this.blockNumber = buf.getLong();
		int pos = buf.position();
		buf.position(pos + FILLER_SIZE);
	}

	public long getBlockNumber() {
		return this.blockNumber;
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}

	@Override
	public int compareTo(BlockRemoved another) {
		final long tz1 = this.getTimestamp(), tz2 = another.getTimestamp();
		int compare = ((tz1 < tz2) ? -1 : ((tz1 == tz2) ? 0 : 1));
		if (compare == 0) {
			compare = Long.compare(this.blockNumber, another.blockNumber);
		}
		return compare;
	}

	@Override
	protected void toByteBuffer(ByteBuffer buf) {
		buf.putLong(this.blockNumber);
		buf.put(FILLER);
	}

	@Override
	public String toTLRecordString() {
		StringBuffer buffer = new StringBuffer(super.toTLRecordString());
		buffer.append(",").append(this.blockNumber).append(",");
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("BlockRemoved[");
		buffer.append(super.toString());
		buffer.append(", blockNumber = ").append(this.blockNumber);
		buffer.append("]");
		return buffer.toString();
	}

}
