package com.renrilin.engine.v3;

import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.IAuthorizedService;

import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Optional;
import java.util.Set;

/**
 * The v3 engine's view of the plan network: the plans this computer backs up with the v3 engine and what the
 * engine keeps about each of them.
 */
public interface IPlanNetworkService extends IAuthorizedService {

	/**
	 * Whether some plan of the network backs up with the v3 engine.
	 */
	boolean isNetworkUsingV3();

	Set<PlanUid> getAllPlanUids();

	/**
	 * The plan that a scan of no one plan is announced for, if the network has one.
	 */
	Optional<PlanUid> getDefaultPlanUid();

	Optional<PlanData> getPlanData(PlanUid planUid);

	/**
	 * Keeps the plan's data (its scan statistics) in the local storage; false when it could not.
	 */
	boolean savePlanData(PlanData planData);

	/**
	 * The storage destinations the plan backs up to with the v3 engine (empty: none).
	 */
	Set<DestinationGuid> getDestinationsForPlan(PlanUid planUid);

	/**
	 * The storage peers of the network's v3 destinations that are ready for backup (connected), each with its
	 * destination.
	 */
	Set<PeerConnectInfo> getReadyStorage();
}
