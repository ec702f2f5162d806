/*
 * A fileless type 3 record that closes a version reduction run; its 12 bytes of its own hold the
 * keep-block state and the run's hour count.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: version reduction completed; the keep-block state it used and the run's time in whole
 * hours since the epoch.
 */
public class VersionReductionCompleted extends Transaction implements IVersionReductionTransaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 3;

	private final byte keepBlockState;
	private final int executeTimestampInHours;

	public VersionReductionCompleted(long timestamp, byte keepBlockState) {
		// The hour count is left at 0.
		this(timestamp, keepBlockState, 0);
	}

	public VersionReductionCompleted(long timestamp, byte keepBlockState, int executeTimestampInHours) {
		super(timestamp, FileId.NULL_ID);
		this.keepBlockState = keepBlockState;
		this.executeTimestampInHours = executeTimestampInHours;
	}

	public VersionReductionCompleted(ByteBuffer buf) {
		super(buf);
		// The layout is a 1-byte state, a full 4-byte hour count (not cut to 3 bytes as in
		// VersionReductionPoint), then 7 zero padding bytes that are skipped. They are read in the
		// order toByteBuffer writes them.
		this.keepBlockState = buf.get();
		this.executeTimestampInHours = buf.getInt();
		buf.position(buf.position() + 7);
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
		buf.put(keepBlockState);
		buf.putInt(executeTimestampInHours);
		buf.put(new byte[7]);
	}
}
