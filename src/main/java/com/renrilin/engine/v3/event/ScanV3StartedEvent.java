/*
 * Carries the plan uid of the scan that started, null when it covers no single plan; toString then
 * prints null under the runtime class name.
 */
package com.renrilin.engine.v3.event;

import com.renrilin.keys.PlanUid;

/**
 * A scan has started, for a plan or (null) for paths of no one plan.
 */
public class ScanV3StartedEvent {

	private final PlanUid planUid;

	public ScanV3StartedEvent(PlanUid planUid) {
		this.planUid = planUid;
	}

	public PlanUid getPlanUid() {
		return planUid;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[planUid=" + planUid + "]";
	}
}
