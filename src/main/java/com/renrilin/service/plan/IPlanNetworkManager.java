/*
 * Gives this computer's plans, each plan's peer network, the connected peer for a plan and
 * destination, and whether that destination's storage is ready. Lookups that find nothing return
 * null.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Collection;

/**
 * This computer's plans and their networks: the destinations of each plan, the peers serving them and whether their
 * storage is ready.
 */
public interface IPlanNetworkManager {

	/**
	 * Every plan of this computer, whether or not it has a network.
	 */
	Collection<Plan> getPlans();

	Collection<PlanPeerNetwork> getPlanPeerNetworks();

	/** The plan's network; null when the plan has none. */
	PlanPeerNetwork getPlanPeerNetwork(PlanUid planUid);

	/** The connected peer serving the plan at the destination; null when none is connected. */
	PeerConnectInfo getPeerConnectInfo(PlanUid planUid, DestinationGuid destinationGuid);

	/** True when the destination's storage is ready for the plan. */
	boolean isStorageReady(PlanUid planUid, DestinationGuid destinationGuid);

	/** Logs the plans and their networks. */
	void log();
}
