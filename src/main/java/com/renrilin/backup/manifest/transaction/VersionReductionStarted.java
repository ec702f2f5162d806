/*
 * A fileless type 9 record that opens a version reduction run; it holds the keep-block state,
 * whether blocks are verified and the run's hour count, padded to 12 bytes of its own.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: version reduction started, keeping blocks with keepBlockState; whether blocks are verified,
 * and the run's time in whole hours since the epoch.
 */
public class VersionReductionStarted extends Transaction implements IVersionReductionTransaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 9;

	private final byte keepBlockState;
	private final boolean verifyBlocks;
	private final int executeTimestampInHours;

	public VersionReductionStarted(long timestamp, byte keepBlockState) {
		// Defaults to no block verification and an hour count of 0.
		this(timestamp, keepBlockState, false, 0);
	}

	public VersionReductionStarted(long timestamp, byte keepBlockState, boolean verifyBlocks,
			int executeTimestampInHours) {
		super(timestamp, FileId.NULL_ID);
		this.keepBlockState = keepBlockState;
		this.verifyBlocks = verifyBlocks;
		this.executeTimestampInHours = executeTimestampInHours;
	}

	public VersionReductionStarted(ByteBuffer buf) {
		super(buf);
		// The layout is a state byte, a verify flag byte (nonzero means true), a full 4-byte hour
		// count, then 6 zero padding bytes that are skipped, 12 bytes in all. They are read in the
		// order toByteBuffer writes them.
		this.keepBlockState = buf.get();
		this.verifyBlocks = buf.get() != 0;
		this.executeTimestampInHours = buf.getInt();
		buf.position(buf.position() + 6);
	}

	@Override
	public byte getKeepBlockState() {
		return keepBlockState;
	}

	public boolean isVerifyBlocks() {
		return verifyBlocks;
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
		buf.put(keepBlockState);
		buf.put((byte) (verifyBlocks ? 1 : 0));
		buf.putInt(executeTimestampInHours);
		buf.put(new byte[6]);
	}
}
