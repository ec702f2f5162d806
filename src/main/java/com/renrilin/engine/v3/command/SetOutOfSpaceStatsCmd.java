/*
 * A client command that stores one destination's out-of-space record in the injected state
 * service. GetOutOfSpaceStatsCmd and GetV3EngineStatsCmd read the record back from there.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;

/**
 * Keeps why the destination is out of space (null: it has space again); its backup sessions carry
 * DESTINATION_OUT_OF_SPACE meanwhile.
 */
public class SetOutOfSpaceStatsCmd extends ClientCmd<Void> {

	@Inject
	private BackupSessionStateService stateService;

	private final DestinationGuid destinationGuid;
	private final OutOfSpaceStats outOfSpaceStats;

	public SetOutOfSpaceStatsCmd(DestinationGuid destinationGuid, OutOfSpaceStats outOfSpaceStats) {
		this.destinationGuid = destinationGuid;
		this.outOfSpaceStats = outOfSpaceStats;
	}

	@Override
	public Void exec() {
		// The value is passed on exactly as given, null included, so constructing this command
		// with null is how the record is cleared.
		stateService.setOutOfSpaceStats(destinationGuid, outOfSpaceStats);
		return null;
	}
}
