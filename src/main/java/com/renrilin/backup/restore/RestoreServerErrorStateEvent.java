/*
 * Reports a server-side failure of a restore session as a stop event whose error flag is always
 * set.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.restore.BackupClientRestoreDelegate.RestoreEvent;

/**
 * SERVER_ERROR: the server stopped the restore of the session because of an error.
 */
class RestoreServerErrorStateEvent extends RestoreServerStoppedStateEvent {

	RestoreServerErrorStateEvent(boolean completed, long sessionTimestamp) {
		super(RestoreEvent.SERVER_ERROR, completed, true, sessionTimestamp);
	}
}
