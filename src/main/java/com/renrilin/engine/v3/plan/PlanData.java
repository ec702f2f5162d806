package com.renrilin.engine.v3.plan;

import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.keys.PlanUid;

/**
 * One plan as the v3 engine sees it: its uid, the rules that select the paths it backs up and its scan statistics.
 */
public class PlanData {

	private final PlanUid planUid;
	private final PathSelectionRules pathSelectionRules;
	private final ScanStats scanStats = new ScanStats();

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

	public ScanStats getScanStats() {
		return scanStats;
	}

	@Override
	public String toString() {
		return "PlanData[planUid=" + planUid + "]";
	}
}
