/*
 * A diagnostic client command: it looks up the destination's backup sessions through the injected
 * state service and writes one info line per session, returning nothing.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;

/**
 * Logs the state of the destination's backup sessions: state, statuses and statistics of each.
 */
public class DumpV3BackupSessionCmd extends ClientCmd<Void> {

	private static final Logger log = LoggerFactory.getLogger(DumpV3BackupSessionCmd.class, "V3E::");

	@Inject
	private BackupSessionStateService stateService;

	private final DestinationGuid destinationGuid;

	public DumpV3BackupSessionCmd(DestinationGuid destinationGuid) {
		this.destinationGuid = destinationGuid;
	}

	@Override
	public Void exec() {
		for (BackupSession session : stateService.getBackupSessionsForDestination(destinationGuid)) {
			// Each line holds the session's own string form, its current status and whether it is
			// paused; a destination with no sessions logs nothing at all.
			log.info("{} status={} paused={}", session, session.getCurrentStatus(), session.isPaused());
		}
		return null;
	}
}
