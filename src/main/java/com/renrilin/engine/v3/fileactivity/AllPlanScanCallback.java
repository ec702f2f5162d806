/*
 * Replaces only PathScanCallback's stop posting: it does not use the planUid argument and posts
 * one stopped event, with the same completed flag, for each plan in the set.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.event.BackupPlanScanV3StoppedEvent;
import com.renrilin.keys.PlanUid;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;
import java.util.Set;

/**
 * The end of a scan of every watched path: as a path scan's end, and the stop is posted for each plan that had a
 * scan scheduled when it began.
 */
public class AllPlanScanCallback extends PathScanCallback {

	private final Set<PlanUid> planUids;

	public AllPlanScanCallback(ListenableFuture<ScanResult> future, EventBus systemEventBus, Set<PlanUid> planUids,
			FileActivityMonitor fileActivityMonitor) {
		super(future, systemEventBus, fileActivityMonitor);
		this.planUids = planUids;
	}

	@Override
	void postScanStoppedEvent(PlanUid planUid, boolean completed) {
		// Iterates over a copy, so the shared set may change while events are posted; with plans
		// P1 and P2 and completed true, two events are posted.
		for (PlanUid plan : new HashSet<>(planUids)) {
			systemEventBus.post(new BackupPlanScanV3StoppedEvent(plan, completed));
		}
	}
}
