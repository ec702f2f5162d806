/*
 * Carries only the plan uid of the scan that started; toString prints the runtime class name, so a
 * subclass shows under its own name.
 */
package com.renrilin.engine.v3.event;

import com.renrilin.keys.PlanUid;

/**
 * A scan of a backup plan has started.
 */
public class BackupPlanScanV3StartedEvent {

	private final PlanUid planUid;

	public BackupPlanScanV3StartedEvent(PlanUid planUid) {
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
