/*
 * A client command that writes one destination's archive byte count into the engine's local
 * storage, from where GetV3EngineStatsCmd reads it back.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;

/**
 * Keeps the size of the destination's archive (as the destination reported it) in the engine's local storage;
 * answers whether it was kept.
 */
public class UpdateDestinationStatsCmd extends ClientCmd<Boolean> {

	@Inject
	private ILocalStorageService localStorageService;

	private final DestinationGuid destinationGuid;
	private final long archiveBytes;

	public UpdateDestinationStatsCmd(DestinationGuid destinationGuid, long archiveBytes) {
		this.destinationGuid = destinationGuid;
		this.archiveBytes = archiveBytes;
	}

	@Override
	public Boolean exec() {
		// The destination's entry is ensured first, and the size is written only if that succeeds;
		// a failure at either step answers false.
		return localStorageService.destinationDataEnsureExists(destinationGuid)
				&& localStorageService.destinationDataPutRemoteArchiveSize(destinationGuid, archiveBytes);
	}
}
