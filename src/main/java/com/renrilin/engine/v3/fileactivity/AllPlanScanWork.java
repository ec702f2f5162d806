package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.event.ScanV3StartedEvent;
import com.renrilin.keys.PlanUid;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Scan work over every watched path that also cancels the path scans already queued.
 */
public class AllPlanScanWork extends PathScanWork
{

	public AllPlanScanWork(boolean checkForDeletes,	List<ListenableFuture<ScanResult>> pathScans,
			Optional<PlanUid> defaultPlanUid, FileActivityDependencies fileActivityDependencies,
			Set<PlanUid> forceReschedPlanUidSet, FileActivityMonitor fileActivityMonitor)
	{
		// Pass all the watched paths into the PathScanWork constructor
		super(fileActivityDependencies.getSettingsService().getAllWatchedPaths(),
				checkForDeletes,
				fileActivityDependencies);

		// cancel the previously queued path scans, newest first
		Collections.reverse(pathScans);
		// The caller's list is reversed in place. cancel(true) may also interrupt scans that are
		// already running.
		pathScans.stream().forEach(scanFuture -> scanFuture.cancel(true));

		// announce that a scan has started for the default plan
		if (defaultPlanUid.isPresent())
		{
			EventBus systemEventBus = fileActivityDependencies.getSystemEventBus();
			systemEventBus.post(new ScanV3StartedEvent(defaultPlanUid.get()));
		}

		// schedule a forced rescheduled scan for each plan in the set
		for (PlanUid planUid : forceReschedPlanUidSet)
		{
			// Plans in the set are scheduled with FORCE_RESCHEDULE; an empty set schedules
			// nothing.
			fileActivityMonitor.schedulePlanScan(planUid, true, FileActivityMonitor.ScanStrategy.FORCE_RESCHEDULE);
		}
	}

}
