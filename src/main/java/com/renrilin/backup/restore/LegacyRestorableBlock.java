/*
 * Adapts an archive block of the older format to the RestorableBlock view that a restore reads, so
 * the restore can treat it like any other RestorableBlock; every getter forwards to the wrapped
 * BackupData.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * A V1 archive's BackupData as a RestorableBlock.
 */
public final class LegacyRestorableBlock implements RestorableBlock {

	private final BackupData backupData;

	private LegacyRestorableBlock(BackupData backupData) {
		this.backupData = backupData;
	}

	public static LegacyRestorableBlock wrap(BackupData backupData) {
		return new LegacyRestorableBlock(backupData);
	}

	@Override
	public long getBlockNumber() {
		return backupData.getBlockNumber();
	}

	@Override
	public byte getType() {
		return backupData.getType();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		// This is the same buffer object the BackupData holds, not a copy, so reading it moves
		// that buffer's position for every holder.
		return backupData.getDataBuffer();
	}

	@Override
	public MD5Value getBackupChecksum() {
		return backupData.getBackupChecksum();
	}

	@Override
	public MD5Value getSourceStrongChecksum() {
		return backupData.getSourceStrongChecksum();
	}

	@Override
	public String toString() {
		return backupData.toString();
	}
}
