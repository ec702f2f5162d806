/*
 * A client command that finds which plans send to one destination. It scans every plan the
 * injected plan network service knows and asks for each plan's destinations in turn.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;

import java.util.HashSet;
import java.util.Set;

/**
 * The plans of the v3 plan network that back up to the destination.
 */
public class GetPlanUidsByDestinationCmd extends ClientCmd<Set<PlanUid>> {

	@Inject
	private IPlanNetworkService planNetworkService;

	private final DestinationGuid destinationGuid;

	public GetPlanUidsByDestinationCmd(DestinationGuid destinationGuid) {
		this.destinationGuid = destinationGuid;
	}

	@Override
	public Set<PlanUid> exec() {
		// A new set is built on each call and is empty when no plan lists the destination; the
		// cost grows with the number of plans, since each plan's destinations are fetched.
		final Set<PlanUid> plans = new HashSet<>();
		for (PlanUid planUid : planNetworkService.getAllPlanUids()) {
			if (planNetworkService.getDestinationsForPlan(planUid).contains(destinationGuid)) {
				plans.add(planUid);
			}
		}
		return plans;
	}
}
