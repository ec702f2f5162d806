/*
 * A client command that pauses all of one destination's backup sessions through the controller
 * service. It then reports whether the destination is idle.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;

/**
 * Pauses every backup session of the destination until it is resumed; answers whether none of them is running (a
 * running one finishes its run).
 */
public class PauseBackupsForDestinationCmd extends ClientCmd<Boolean> {

	@Inject
	private BackupSessionStateService stateService;
	@Inject
	private BackupSessionControllerService controllerService;

	private final DestinationGuid destinationGuid;

	public PauseBackupsForDestinationCmd(DestinationGuid destinationGuid) {
		this.destinationGuid = destinationGuid;
	}

	@Override
	public Boolean exec() {
		// Starts true, so a destination with no sessions answers true.
		boolean inactive = true;
		for (BackupSession session : stateService.getBackupSessionsForDestination(destinationGuid)) {
			controllerService.pause(session);
			// Read after the pause call, so a session still running makes the answer false; two
			// sessions with one still running give false.
			inactive &= !session.isActive();
		}
		return inactive;
	}
}
