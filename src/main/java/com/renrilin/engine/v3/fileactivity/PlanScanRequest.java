/*
 * Holds a plan together with a flag that says whether its scan checks the local file view for
 * deleted paths.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.plan.PlanData;

/**
 * A plan scan's request: the plan, and whether the scan checks the local file view for deleted paths.
 */
class PlanScanRequest {

	final PlanData plan;
	final boolean lfvMaintenanceEnabled;

	PlanScanRequest(PlanData plan, boolean lfvMaintenanceEnabled) {
		this.plan = plan;
		this.lfvMaintenanceEnabled = lfvMaintenanceEnabled;
	}
}
