/*
 * A client command that marks every backup session of one destination as in recovery, reading the
 * sessions through the injected state service. The answer tells the caller whether there was
 * anything to mark.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.engine.v3.datasession.AbstractDataSession;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;

import java.util.Set;

/**
 * Puts the destination's backup sessions in recovery (IN_RECOVERY) until they are resumed
 * (ResumeBackupSessionCmd); answers whether the destination has backup sessions to recover.
 */
public class BackupSessionForceRecoveryCmd extends ClientCmd<Boolean> {

	@Inject
	private BackupSessionStateService stateService;

	private final DestinationGuid destinationGuid;

	public BackupSessionForceRecoveryCmd(DestinationGuid destinationGuid) {
		this.destinationGuid = destinationGuid;
	}

	@Override
	public Boolean exec() {
		final Set<BackupSession> sessions = stateService.getBackupSessionsForDestination(destinationGuid);
		for (BackupSession session : sessions) {
			// The status is added only when it is absent, so a session already in recovery is left
			// as it is.
			if (!session.isInRecovery()) {
				session.addStatus(AbstractDataSession.Status.IN_RECOVERY);
			}
		}
		// True even if every session was already in recovery; false only for a destination with no
		// sessions.
		return !sessions.isEmpty();
	}
}
