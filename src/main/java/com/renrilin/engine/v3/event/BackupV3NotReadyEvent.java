/*
 * Carries only the guid of the v3 destination that stopped being ready, the counterpart of
 * BackupV3ReadyEvent.
 */
package com.renrilin.engine.v3.event;

import com.renrilin.keys.DestinationGuid;

/**
 * A v3 destination is no longer ready for backup.
 */
public class BackupV3NotReadyEvent {

	private final DestinationGuid destinationGuid;

	public BackupV3NotReadyEvent(DestinationGuid destinationGuid) {
		this.destinationGuid = destinationGuid;
	}

	public DestinationGuid getDestinationGuid() {
		return destinationGuid;
	}

	@Override
	public String toString() {
		return "BackupV3NotReadyEvent[" + destinationGuid + "]";
	}
}
