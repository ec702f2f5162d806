/*
 * Signals the restore state machine that the server ended a session's restore, saying whether it
 * completed and whether an error caused it.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.restore.BackupClientRestoreDelegate.RestoreEvent;
import com.renrilin.utils.EventStateMachine.Event;

/**
 * SERVER_STOPPED: the server stopped sending the restore of the session (sessionTimestamp; -1 for any session).
 */
class RestoreServerStoppedStateEvent extends Event<RestoreEvent> {
	final boolean completed;
	final boolean error;
	final long sessionTimestamp;

	RestoreServerStoppedStateEvent(boolean completed, long sessionTimestamp) {
		// A plain stop is never an error; RestoreServerErrorStateEvent sets the flag instead.
		this(RestoreEvent.SERVER_STOPPED, completed, false, sessionTimestamp);
	}

	protected RestoreServerStoppedStateEvent(RestoreEvent type, boolean completed, boolean error, long sessionTimestamp) {
		super(type);
		this.completed = completed;
		this.error = error;
		this.sessionTimestamp = sessionTimestamp;
	}

	@Override
	public String toString() {
		// getSimpleName makes a subclass print its own class name.
		return getClass().getSimpleName() + "[completed=" + completed + ", error=" + error + ", sessionTimestamp="
				+ sessionTimestamp + "]";
	}
}
