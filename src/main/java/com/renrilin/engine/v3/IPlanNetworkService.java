package com.renrilin.engine.v3;

import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.IAuthorizedService;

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

	Optional<PlanData> getPlanData(PlanUid planUid);
}
