/*
 * A plan's network: the set of destinations it goes to and the peers serving them. A destination
 * may have no peer yet, and a lookup for it then returns null.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Collection;
import java.util.Set;

/**
 * A plan's network: the destinations it goes to and the peers that serve them (a destination may have none yet).
 */
public class PlanPeerNetwork {

	private final PlanUid planUid;
	private final Set<DestinationGuid> destinationGuids;
	/**
	 * Kept as given, not copied, so getDestinationGuids returns the caller's own set and later
	 * changes to these collections show through.
	 */
	private final Collection<PlanPeer> planPeers;

	public PlanPeerNetwork(PlanUid planUid, Set<DestinationGuid> destinationGuids, Collection<PlanPeer> planPeers) {
		this.planUid = planUid;
		this.destinationGuids = destinationGuids;
		this.planPeers = planPeers;
	}

	public PlanUid getPlanUid() {
		return planUid;
	}

	public Set<DestinationGuid> getDestinationGuids() {
		return destinationGuids;
	}

	/** The peer serving the destination; null when none does. */
	public PlanPeer getPlanPeerForDestination(DestinationGuid destinationGuid) {
		// A linear search in which the first peer with an equal destination wins, so when two
		// peers share a destination the earlier one in iteration order is returned.
		for (PlanPeer planPeer : planPeers) {
			if (planPeer.getDestinationGuid().equals(destinationGuid)) {
				return planPeer;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "PlanPeerNetwork[" + planUid + ", destinations=" + destinationGuids + ", peers=" + planPeers + "]";
	}
}
