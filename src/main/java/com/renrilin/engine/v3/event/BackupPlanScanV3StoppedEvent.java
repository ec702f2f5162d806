/*
 * Carries the plan uid and completed flag of a stopped scan, both fixed at construction;
 * AllPlanScanCallback posts one of these for each plan of a scan of every watched path.
 */
package com.renrilin.engine.v3.event;

import com.renrilin.keys.PlanUid;

/**
 * A scan of a backup plan has stopped; completed when it succeeded and the plan was saved and rescheduled.
 */
public class BackupPlanScanV3StoppedEvent {

	private final PlanUid planUid;
	private final boolean completed;

	public BackupPlanScanV3StoppedEvent(PlanUid planUid, boolean completed) {
		this.planUid = planUid;
		this.completed = completed;
	}

	public PlanUid getPlanUid() {
		return planUid;
	}

	public boolean isCompleted() {
		return completed;
	}

	@Override
	public String toString() {
		return "BackupPlanScanV3StoppedEvent[planUid=" + planUid + ", completed=" + completed + "]";
	}
}
