/*
 * A type 2 record marking how far version reduction got through the file manifest entries. Both
 * entry numbers are kept as full ints, and the hour count is squeezed into 3 bytes so that the
 * record's own bytes come to exactly 12.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: version reduction went through numberOfEntries file manifest entries from
 * startingEntryNumber, up to the file (the record's file id). The record has 12 bytes of its own, so the run's time
 * in whole hours since the epoch takes 3 of them (enough until the year 3800).
 */
public class VersionReductionPoint extends Transaction implements IVersionReductionTransaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 2;

	private final int startingEntryNumber;
	private final int numberOfEntries;
	private final byte keepBlockState;
	private final int executeTimestampInHours;

	public VersionReductionPoint(long timestamp, FileId lastFileId, int startingEntryNumber, int numberOfEntries,
			byte keepBlockState) {
		// The hour count is left at 0.
		this(timestamp, lastFileId, startingEntryNumber, numberOfEntries, keepBlockState, 0);
	}

	public VersionReductionPoint(long timestamp, FileId lastFileId, int startingEntryNumber, int numberOfEntries,
			byte keepBlockState, int executeTimestampInHours) {
		super(timestamp, lastFileId);
		this.startingEntryNumber = startingEntryNumber;
		this.numberOfEntries = numberOfEntries;
		this.keepBlockState = keepBlockState;
		// Keeps only the low 24 bits, the 3 bytes the record has room for. For example, 500000
		// hours (0x07A120) passes unchanged, while -1 becomes 16777215.
		this.executeTimestampInHours = executeTimestampInHours & 0xffffff;
	}

	public VersionReductionPoint(ByteBuffer buf) {
		super(buf);
		this.startingEntryNumber = buf.getInt();
		this.numberOfEntries = buf.getInt();
		this.keepBlockState = buf.get();
		// Reassembles the 3 bytes high byte first. Masking each byte with 0xff stops sign
		// extension, so the byte 0xA1 adds 161 rather than -95.
		this.executeTimestampInHours = ((buf.get() & 0xff) << 16) | ((buf.get() & 0xff) << 8) | (buf.get() & 0xff);
	}

	public int getStartingEntryNumber() {
		return startingEntryNumber;
	}

	public int getNumberOfEntries() {
		return numberOfEntries;
	}

	@Override
	public byte getKeepBlockState() {
		return keepBlockState;
	}

	public int getExecuteTimestampInHours() {
		return executeTimestampInHours;
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}

	@Override
	protected void toByteBuffer(ByteBuffer buf) {
		buf.putInt(startingEntryNumber);
		buf.putInt(numberOfEntries);
		buf.put(keepBlockState);
		// Writes the hour count high byte first in 3 bytes to match the read, so 0x07A120 becomes
		// 0x07, 0xA1, 0x20. Together with the two ints and the state byte, this fills the 12 bytes
		// with no padding.
		buf.put((byte) (executeTimestampInHours >> 16));
		buf.put((byte) (executeTimestampInHours >> 8));
		buf.put((byte) executeTimestampInHours);
	}
}
