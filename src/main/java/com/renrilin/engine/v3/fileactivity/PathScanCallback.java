/*
 * Handles the end of a path scan's future. On success or failure it logs with no plan, then
 * onFinish removes the future from the monitor and posts a stopped event. That event carries a
 * null plan and the completed flag.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.event.BackupPlanScanV3StoppedEvent;
import com.renrilin.keys.PlanUid;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The end of a path scan: the monitor forgets the scan's future, and the stop is posted (for no one plan).
 */
public class PathScanCallback extends ScanCallback {

	/**
	 * This must be the same future the monitor registered, or removePathScanFuture finds nothing
	 * to remove.
	 */
	private final ListenableFuture<ScanResult> future;
	protected final FileActivityMonitor fileActivityMonitor;

	public PathScanCallback(ListenableFuture<ScanResult> future, EventBus systemEventBus,
			FileActivityMonitor fileActivityMonitor) {
		super(systemEventBus);
		this.future = future;
		this.fileActivityMonitor = fileActivityMonitor;
	}

	@Override
	public void onSuccess(ScanResult result) {
		logSuccess(result, null);
		// Only SUCCESSFUL counts as completed. A result of INTERRUPTED or ERROR posts
		// completed=false.
		onFinish(result.getStopReason() == ScanResult.StopReason.SUCCESSFUL);
	}

	@Override
	public void onFailure(Throwable t) {
		logFailure(t, null);
		// Every failure, including cancellation, posts completed=false.
		onFinish(false);
	}

	void onFinish(boolean completed) {
		// The monitor's record is dropped before the event is posted.
		fileActivityMonitor.removePathScanFuture(future);
		postScanStoppedEvent(null, completed);
	}

	@Override
	void postScanStoppedEvent(PlanUid planUid, boolean completed) {
		systemEventBus.post(new BackupPlanScanV3StoppedEvent(planUid, completed));
	}
}
