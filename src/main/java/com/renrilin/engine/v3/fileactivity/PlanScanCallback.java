/*
 * Finishes a plan scan. It marks the plan's scan stats as no longer scanning, records the success
 * time, persists the plan data, optionally reschedules the plan with the monitor, and posts a
 * stopped event. onSuccess and onFailure reduce the outcome to two flags for onFinish; a
 * CancellationException skips onFinish entirely. Stopped events are posted only when the plan is
 * not the forensics plan, which is decided once at construction.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.BackupPlanScanV3StoppedEvent;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.keys.PlanUid;
import com.renrilin.utils.Time;

import java.util.concurrent.CancellationException;

/**
 * Async callback from a Plan scan that updates the state of the V3 file activity monitor.
 */
public class PlanScanCallback extends ScanCallback {

    private final PlanScanRequest scanRequest;
    private final FileActivityMonitor fileActivityMonitor;
    private final IPlanNetworkService planNetworkService;
    private final IForensicsSettingsService forensicsSettingsService;
    private final boolean isBackupScan;

    public PlanScanCallback(PlanScanRequest scanRequest, FileActivityMonitor fileActivityMonitor,
                            FileActivityDependencies fileActivityDependencies) {
        super(fileActivityDependencies.getSystemEventBus());
        this.scanRequest = scanRequest;
        this.fileActivityMonitor = fileActivityMonitor;
        this.planNetworkService = fileActivityDependencies.getPlanNetworkService();
        this.forensicsSettingsService = fileActivityDependencies.getForensicsSettingsService();

        PlanUid forensicsPlan = forensicsSettingsService.getForensicsPlanUid().orElse(null);
        // With no forensics plan configured, forensicsPlan is null and equals returns false, so
        // the scan counts as a backup scan.
        this.isBackupScan = !scanRequest.plan.getPlanUid().equals(forensicsPlan);
    }

    @Override
    public void onSuccess(ScanResult result) {
        logSuccess(result, scanRequest.plan.getPlanUid());
        // Example: SUCCESSFUL gives (true, true), INTERRUPTED gives (false, false), and any other
        // stop reason gives (false, true).
        boolean scanResultSuccess = result.getStopReason() == ScanResult.StopReason.SUCCESSFUL;
        boolean shouldReschedule = result.getStopReason() != ScanResult.StopReason.INTERRUPTED;
        onFinish(scanResultSuccess, shouldReschedule);
    }

    @Override
    public void onFailure(Throwable t) {
        logFailure(t, scanRequest.plan.getPlanUid());
        if (!(t instanceof CancellationException)) {
            // dont reschedule if this was cancelled
            onFinish(false /* scan failed */, true /* rescheduleScan */);
        }
    }

    void onFinish(boolean scanResultSuccess, boolean shouldReschedule) {
        ScanStats stats = scanRequest.plan.getScanStats();
        stats.setScanning(false);
        if (scanResultSuccess) {
            stats.setLastScanSucceededTs(Time.getNowInMillis());
        }
        log.debug("Final scan stats={}", stats);

        PlanData planData = scanRequest.plan;
        // The save is attempted whether or not the scan succeeded; a failed save is logged and
        // makes the stopped event report not completed.
        boolean planDataPersisted = planNetworkService.savePlanData(planData);
        if (!planDataPersisted) {
            log.warn("Failed to persist plan data. planUid={}", planData.getPlanUid());
        }

        // Starts true so that, when no reschedule is requested, the completed flag is not lowered.
        boolean scanRescheduled = true;

        if (shouldReschedule) {
            long scheduleTimestamp = fileActivityMonitor
                .schedulePlanScan(planData.getPlanUid(), true, FileActivityMonitor.ScanStrategy.RESCHEDULE_LATER);
            // A negative timestamp from schedulePlanScan is treated as a failed reschedule.
            scanRescheduled = scheduleTimestamp >= 0;
            if (!scanRescheduled) {
                log.warn("Failed to reschedule scan. planUid={}", planData.getPlanUid());
            }
        }

        // Completed only if the scan succeeded, the plan data was saved and any requested
        // reschedule worked; for example, a successful scan with a failed save reports false.
        boolean scanSuccess = scanResultSuccess && planDataPersisted && scanRescheduled;
        postScanStoppedEvent(planData.getPlanUid(), scanSuccess);
    }

    @Override
    void postScanStoppedEvent(PlanUid planUid, boolean completed) {
        if (isBackupScan) {
            systemEventBus.post(new BackupPlanScanV3StoppedEvent(planUid, completed));
        }
    }
}
