/*
 * A client command that resumes each backup session of one destination through the controller
 * service, after looking the sessions up through the state service. It can be built with or
 * without a backup set id, and that id appears only in the command's string form.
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
 * Resumes the destination's backup sessions (out of pause and recovery) and schedules their next runs. With a
 * backup set: the engine keeps no backup sets, so the destination's sessions (one per plan) are all resumed.
 */
public class ResumeBackupSessionCmd extends ClientCmd<Void> {

	@Inject
	private BackupSessionStateService stateService;
	@Inject
	private BackupSessionControllerService controllerService;

	private final BackupSetId backupSetId;
	private final DestinationGuid destinationGuid;

	public ResumeBackupSessionCmd(DestinationGuid destinationGuid) {
		// Without a backup set the id is null, and toString prints "null" in its place.
		this(null, destinationGuid);
	}

	public ResumeBackupSessionCmd(BackupSetId backupSetId, DestinationGuid destinationGuid) {
		this.backupSetId = backupSetId;
		this.destinationGuid = destinationGuid;
	}

	@Override
	public Void exec() {
		for (BackupSession session : stateService.getBackupSessionsForDestination(destinationGuid)) {
			// A destination with no sessions makes this a no-op; what resuming clears and
			// schedules is left to the controller service.
			controllerService.resume(session);
		}
		return null;
	}

	@Override
	public String toString() {
		return "ResumeBackupSessionCmd[" + backupSetId + ", " + destinationGuid + "]";
	}
}
