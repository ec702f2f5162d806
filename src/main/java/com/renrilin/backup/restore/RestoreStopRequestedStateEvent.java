/*
 * Asks the restore state machine to stop, with a flag that tells a user's cancel apart from a stop
 * for any other reason.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.restore.BackupClientRestoreDelegate.RestoreEvent;
import com.renrilin.utils.EventStateMachine.Event;

/**
 * STOP_REQUESTED: the restore is to stop; canceled when the user canceled it.
 */
class RestoreStopRequestedStateEvent extends Event<RestoreEvent> {
	final boolean canceled;

	RestoreStopRequestedStateEvent(boolean canceled) {
		super(RestoreEvent.STOP_REQUESTED);
		this.canceled = canceled;
	}

	@Override
	public String toString() {
		return "RestoreStopRequestedStateEvent[canceled=" + canceled + "]";
	}
}
