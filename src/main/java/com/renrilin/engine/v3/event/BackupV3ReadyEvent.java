/*
 * Carries the destination guid, but BackupSessionControllerService rebuilds all its sessions on
 * this event rather than only the sessions of that destination.
 */
package com.renrilin.engine.v3.event;

import com.renrilin.keys.DestinationGuid;

/**
 * A v3 destination became ready for backup (the plan network found its storage connected).
 */
public class BackupV3ReadyEvent {

	private final DestinationGuid destinationGuid;

	public BackupV3ReadyEvent(DestinationGuid destinationGuid) {
		this.destinationGuid = destinationGuid;
	}

	public DestinationGuid getDestinationGuid() {
		return destinationGuid;
	}

	@Override
	public String toString() {
		return "BackupV3ReadyEvent[" + destinationGuid + "]";
	}
}
