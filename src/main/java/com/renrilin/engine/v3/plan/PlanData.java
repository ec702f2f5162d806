package com.renrilin.engine.v3.plan;

import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.keys.PlanUid;

/**
 * One plan as the v3 engine sees it: its uid and the rules that select the paths it backs up.
 */
public class PlanData {

	private final PlanUid planUid;
	private final PathSelectionRules pathSelectionRules;

	public PlanData(PlanUid planUid, PathSelectionRules pathSelectionRules) {
		this.planUid = planUid;
		this.pathSelectionRules = pathSelectionRules;
	}

	public PlanUid getPlanUid() {
		return planUid;
	}

	public PathSelectionRules getPathSelectionRules() {
		return pathSelectionRules;
	}

	@Override
	public String toString() {
		return "PlanData[planUid=" + planUid + "]";
	}
}
