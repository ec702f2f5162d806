/*
 * Pairs a destination with the plans its storage is ready for; both values are stored exactly as
 * passed and are returned unchanged by the getters.
 */
package com.ixlatra.service.event;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Set;

/**
 * Posted on the service's event bus when the storage of a destination is ready for plans: the plans it is ready for.
 */
public class StorageReadyEvent {

	/**
	 * This is the caller's own set, not a copy, so a later change to that set shows through
	 * getReadyPlans.
	 */
	private final Set<PlanUid> readyPlans;
	private final DestinationGuid readyDestinationGuid;

	public StorageReadyEvent(Set<PlanUid> readyPlans, DestinationGuid readyDestinationGuid) {
		this.readyPlans = readyPlans;
		this.readyDestinationGuid = readyDestinationGuid;
	}

	public Set<PlanUid> getReadyPlans() {
		return readyPlans;
	}

	public DestinationGuid getReadyDestinationGuid() {
		return readyDestinationGuid;
	}

	@Override
	public String toString() {
		return "StorageReadyEvent[plans=" + readyPlans + ", destination=" + readyDestinationGuid + "]";
	}
}
