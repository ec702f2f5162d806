/*
 * Runs a scan tied to one plan. It wraps the plan and the delete-check flag in a PlanScanRequest.
 * preScan resets and persists the plan's scan stats, getScanPaths looks up the plan's watched
 * paths on first use, and publishEvent posts a start event only for backup plans. Whether a plan
 * is a backup plan is fixed at construction by comparing its uid with the forensics plan uid. The
 * static scan helper builds a work and runs call() on the calling thread.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.BackupPlanScanV3StartedEvent;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.google.common.eventbus.EventBus;

import java.util.Optional;
import java.util.Set;

/**
 * Scan associated to a Backup or Forensics backup plan.
 */
public class PlanScanWork extends ScanWork {

    static final Logger log = LoggerFactory.getLogger(PlanScanWork.class, "V3E::");
    final PlanScanRequest scanRequest;
    private final IPlanNetworkService planNetworkService;
    private final V3EngineSettingsService settingsService;
    private final IForensicsSettingsService forensicsSettingsService;
    private final EventBus systemEventBus;
    private final boolean isBackupScan;

    private Set<PathV3> scanPaths;

    /**
     * Constructor
     *
     * @param planData
     *            the details of the plan to scan
     * @param checkForDeletes
     *            flag indicating if deletes should be check for during the scan
     * @param fileActivityDependencies
     *            the dependencies for the file activity package
     */
    public PlanScanWork(PlanData planData, boolean checkForDeletes,
                        FileActivityDependencies fileActivityDependencies) {
        super(fileActivityDependencies);
        scanRequest = new PlanScanRequest(planData, checkForDeletes);
        planNetworkService = fileActivityDependencies.getPlanNetworkService();
        settingsService = fileActivityDependencies.getSettingsService();
        systemEventBus = fileActivityDependencies.getSystemEventBus();
        forensicsSettingsService = fileActivityDependencies.getForensicsSettingsService();

        PlanUid forensicsPlan = forensicsSettingsService.getForensicsPlanUid().orElse(null);
        // If no forensics plan is configured, forensicsPlan is null, equals returns false, and the
        // work counts as a backup scan.
        isBackupScan = !scanRequest.plan.getPlanUid().equals(forensicsPlan);
    }

    static ScanResult scan(PlanData planData, boolean checkForDeletes,
                           FileActivityDependencies fileActivityDependencies) throws Exception {
        // call() runs directly on the current thread, and any exception it throws passes to the
        // caller.
        return new PlanScanWork(planData, checkForDeletes, fileActivityDependencies).call();
    }

    @Override
    protected void preScan() {
        PlanData plan = scanRequest.plan;
        ScanStats stats = plan.getScanStats();
        // The four resets happen under the stats object's lock, so code that synchronizes on the
        // same object sees them together.
        synchronized (stats) {
            stats.setScanning(true);
            stats.setNumFilesScanned(0);
            stats.setNumBytesScanned(0L);
            stats.setLastScanStartedTs(Time.getNowInMillis());
        }

        // The save happens outside the lock; a failure is only logged, and the scan goes ahead.
        boolean success = planNetworkService.savePlanData(plan);
        if (!success) {
            log.warn("Failed to update lastScanStartedTs for plan={}. Scanning was rescheduled.", plan.getPlanUid());
        }
    }

    @Override
    public Optional<PlanUid> getPlanUid() {
        return Optional.of(scanRequest.plan.getPlanUid());
    }

    @Override
    public Set<PathV3> getScanPaths() {
        // The watched paths are looked up once and cached, so later changes to the plan's paths
        // are not seen by this work; toString also calls this method, so logging the work can
        // trigger the lookup.
        if (scanPaths == null) {
            scanPaths = settingsService.getWatchedPaths(scanRequest.plan.getPlanUid());
        }
        return scanPaths;
    }

    @Override
    public boolean doLfvMaintenance() {
        return scanRequest.lfvMaintenanceEnabled;
    }

    @Override
    public String getName() {
        return "Plan";
    }

    @Override
    public String toString() {
        return Logger.processObjects("planUid={} scanPaths={} checkForDeletes={}",
            getPlanUid(), getScanPaths(), doLfvMaintenance());
    }

    @Override
    protected void publishEvent() {
        if (isBackupScan) {
            // getPlanUid always returns a present Optional here, so get() does not throw.
            systemEventBus.post(new BackupPlanScanV3StartedEvent(getPlanUid().get()));
        }
    }
}
