/*
 * Carries one received block into the restore state machine as a FILE_DATA_RECEIVED event.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.restore.BackupClientRestoreDelegate.RestoreEvent;
import com.renrilin.backup.save.BackupData;
import com.renrilin.utils.EventStateMachine.Event;

/**
 * FILE_DATA_RECEIVED: a block of the file being restored (null: the file has no more blocks).
 */
class RestoreFileDataReceivedStateEvent extends Event<RestoreEvent> {
	/**
	 * Null marks the end of the file's blocks, and toString then prints null in its place.
	 */
	final BackupData backupData;

	RestoreFileDataReceivedStateEvent(BackupData backupData) {
		super(RestoreEvent.FILE_DATA_RECEIVED);
		this.backupData = backupData;
	}

	@Override
	public String toString() {
		return "RestoreFileDataReceivedStateEvent[" + backupData + "]";
	}
}
