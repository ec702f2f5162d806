/*
 * Carries a backup session id and the new archive size, both fixed at construction; the size is
 * kept as the long it was given, with no check on it here.
 */
package com.renrilin.engine.v3.event;

import com.renrilin.engine.v3.datasession.BackupSessionId;

/**
 * The size of a backup session's archive on its destination changed.
 */
public class BackupV3ArchiveSizeUpdateEvent {

	private final BackupSessionId backupSessionId;
	private final long archiveSize;

	public BackupV3ArchiveSizeUpdateEvent(BackupSessionId backupSessionId, long archiveSize) {
		this.backupSessionId = backupSessionId;
		this.archiveSize = archiveSize;
	}

	public BackupSessionId getBackupSessionId() {
		return backupSessionId;
	}

	public long getArchiveSize() {
		return archiveSize;
	}

	@Override
	public String toString() {
		return "BackupV3ArchiveSizeUpdateEvent[" + backupSessionId + ", " + archiveSize + "]";
	}
}
