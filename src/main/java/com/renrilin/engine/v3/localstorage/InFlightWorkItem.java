/*
 * An immutable pair of a session and a file id that identifies one unfinished unit of backup work.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.io.path.FileId;

/**
 * Work on one file that a backup session has started and not finished (kept in the local storage until the
 * destination has it).
 */
public class InFlightWorkItem {

	private final BackupSessionId backupSessionId;
	private final FileId fileId;

	public InFlightWorkItem(BackupSessionId backupSessionId, FileId fileId) {
		this.backupSessionId = backupSessionId;
		this.fileId = fileId;
	}

	public BackupSessionId getBackupSessionId() {
		return backupSessionId;
	}

	public FileId getFileId() {
		return fileId;
	}
}
