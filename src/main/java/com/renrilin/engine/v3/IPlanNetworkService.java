/*
 * Abstract view of the v3 plan network. Implementations supply the plan UIDs, per-plan data and
 * destinations, and the defaults derive typed plan sets, an empty update and the destination test
 * from those.
 */
package com.renrilin.engine.v3;

import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanType;

import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Collections;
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

	/**
	 * All plans of the network that the v3 engine backs up; the typed overload builds on this set.
	 */
	Set<PlanUid> getAllPlanUids();

	/**
	 * The network's plans of the type: the plans the engine backs up are backup plans; it keeps no other kind.
	 */
	default Set<PlanUid> getAllPlanUids(PlanType planType) {
		// Example: getAllPlanUids(PlanType.BACKUP) returns the full set, while any other type
		// returns an immutable empty set.
		return planType == PlanType.BACKUP ? getAllPlanUids() : Collections.emptySet();
	}

	/**
	 * Reads the plans of the network anew, before the engine's services hear of the change: the plans that came and
	 * those that left since the last read. A network whose plans are given once (fixed) has none.
	 */
	default PlanNetworkUpdatedEvent updatePlans() {
		// Both sets of the default event are empty, so listeners see no plans added or removed.
		return new PlanNetworkUpdatedEvent(Collections.emptySet(), Collections.emptySet());
	}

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
	 * Whether the plan backs up to some destination with the v3 engine.
	 */
	default boolean hasV3Destinations(PlanUid planUid) {
		// True as soon as one destination is returned; this relies on getDestinationsForPlan
		// giving an empty set, not null, for a plan with none.
		return !getDestinationsForPlan(planUid).isEmpty();
	}

	/**
	 * The storage peers of the network's v3 destinations that are ready for backup (connected), each with its
	 * destination.
	 */
	Set<PeerConnectInfo> getReadyStorage();
}
