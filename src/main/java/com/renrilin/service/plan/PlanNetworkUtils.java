/*
 * Matches a connected peer to the plan peer it stands for in a plan's network.
 */
package com.renrilin.service.plan;

import com.renrilin.service.peer.PeerConnectInfo;

/**
 * Lookups in a plan's network.
 */
public final class PlanNetworkUtils {

	private PlanNetworkUtils() {
	}

	/**
	 * The plan peer that the connected peer is: the one serving the connect info's destination with its guid; null
	 * when the plan's network has none.
	 */
	public static PlanPeer findPlanPeer(PeerConnectInfo peerConnectInfo, PlanPeerNetwork planNetwork) {
		PlanPeer planPeer = planNetwork.getPlanPeerForDestination(peerConnectInfo.getDestinationGuid());
		// A destination with no peer gives null, and so does a peer at that destination whose guid
		// differs from the connect info's guid.
		return planPeer != null && planPeer.getGuid().asPrimitive() == peerConnectInfo.getGuid() ? planPeer : null;
	}
}
