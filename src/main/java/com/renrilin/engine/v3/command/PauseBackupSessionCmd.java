/*
 * A client command that looks up a destination's backup sessions through the state service and
 * pauses them one by one through the controller service. The backup set id takes no part in the
 * work and appears only in the command's string form.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;

/**
 * Pauses the backup of a backup set to the destination until it is resumed (ResumeBackupSessionCmd). The engine
 * keeps no backup sets, only the destination's backup sessions (one per plan): they are all paused.
 */
public class PauseBackupSessionCmd extends ClientCmd<Void> {

	@Inject
	private BackupSessionStateService stateService;
	@Inject
	private BackupSessionControllerService controllerService;

	private final BackupSetId backupSetId;
	private final DestinationGuid destinationGuid;

	public PauseBackupSessionCmd(BackupSetId backupSetId, DestinationGuid destinationGuid) {
		this.backupSetId = backupSetId;
		this.destinationGuid = destinationGuid;
	}

	@Override
	public Void exec() {
		// A destination with no sessions makes this a no-op; each pause goes through the
		// controller service rather than a status set here, so that service's rules apply.
		for (BackupSession session : stateService.getBackupSessionsForDestination(destinationGuid)) {
			controllerService.pause(session);
		}
		return null;
	}

	@Override
	public String toString() {
		// Both ids are printed so a logged command shows which set the pause was asked for.
		return "PauseBackupSessionCmd[" + backupSetId + ", " + destinationGuid + "]";
	}
}
