/*
 * The computer serving a plan at one destination, kept as a guid and a destination pair.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;

/**
 * The peer (computer) that serves a plan at one of its destinations.
 */
public class PlanPeer {

	private final ComputerGuid guid;
	private final DestinationGuid destinationGuid;

	public PlanPeer(ComputerGuid guid, DestinationGuid destinationGuid) {
		this.guid = guid;
		this.destinationGuid = destinationGuid;
	}

	public ComputerGuid getGuid() {
		return guid;
	}

	/**
	 * Package-private, so destination lookups go through PlanPeerNetwork.
	 */
	DestinationGuid getDestinationGuid() {
		return destinationGuid;
	}

	@Override
	public String toString() {
		return "PlanPeer[guid=" + guid + ", destination=" + destinationGuid + "]";
	}
}
