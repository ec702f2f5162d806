/*
 * A client command that reads the out-of-space record the injected state service keeps for one
 * destination (stored by SetOutOfSpaceStatsCmd) and hands it back unchanged.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;

/**
 * Why the destination is out of space, as the engine keeps it; null when it has space.
 */
public class GetOutOfSpaceStatsCmd extends ClientCmd<OutOfSpaceStats> {

	@Inject
	private BackupSessionStateService stateService;

	private final DestinationGuid destinationGuid;

	public GetOutOfSpaceStatsCmd(DestinationGuid destinationGuid) {
		this.destinationGuid = destinationGuid;
	}

	@Override
	public OutOfSpaceStats exec() {
		// A null result means no record is stored, so callers must check for it before use.
		return stateService.getOutOfSpaceStats(destinationGuid);
	}
}
