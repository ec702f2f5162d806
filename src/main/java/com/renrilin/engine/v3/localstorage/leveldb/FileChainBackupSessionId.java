/*
 * Wraps a BackupSessionId so it can serve as a file chain id; the nested factory turns it into 16
 * bytes.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.FileChainFile;
import com.renrilin.engine.v3.datasession.BackupSessionId;

import java.nio.ByteBuffer;

/**
 * A backup session as the id of its file chain in the local storage (destination guid, then plan uid, as in the
 * backup session data keys).
 */
public final class FileChainBackupSessionId {

	private final BackupSessionId backupSessionId;

	private FileChainBackupSessionId(BackupSessionId backupSessionId) {
		this.backupSessionId = backupSessionId;
	}

	public static FileChainBackupSessionId of(BackupSessionId backupSessionId) {
		return new FileChainBackupSessionId(backupSessionId);
	}

	public static class FileChainBackupSessionIdFactory implements FileChainFile.IFileChainIdFactory<FileChainBackupSessionId> {

		@Override
		public byte[] toBytes(FileChainBackupSessionId id) {
			// Destination guid 2 and plan uid 5 give 00..02 followed by 00..05, eight big-endian
			// bytes each.
			return ByteBuffer.allocate(2 * Long.BYTES).putLong(id.backupSessionId.getDestinationGuid().asPrimitive())
					.putLong(id.backupSessionId.getPlanUid().asPrimitive()).array();
		}
	}
}
