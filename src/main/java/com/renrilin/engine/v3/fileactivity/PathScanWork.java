package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.event.ScanV3StartedEvent;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.google.common.eventbus.EventBus;

import java.util.Optional;
import java.util.Set;

/**
 * Scans the specified set of paths, not tied to a plan.
 */
public class PathScanWork extends ScanWork {

    /**
     * Held as given. getScanPaths returns this same set.
     */
    private final Set<PathV3> scanPaths;
    private final boolean lfvMaintenanceEnabled;
    private final EventBus systemEventBus;

    /**
     * Constructor
     *
     * @param scanPaths
     *            the path to scan
     * @param lfvMaintenanceEnabled
     *            flag indicating that LFV maintenance is enabled
     * @param fileActivityDependencies
     *            the dependencies for the file activity package
     */
    public PathScanWork(Set<PathV3> scanPaths,
                        boolean lfvMaintenanceEnabled,
                        FileActivityDependencies fileActivityDependencies) {
        super(fileActivityDependencies);

        this.scanPaths = scanPaths;
        this.lfvMaintenanceEnabled = lfvMaintenanceEnabled;
        systemEventBus = fileActivityDependencies.getSystemEventBus();
    }

    @Override
    public String getName() {
        return "Path";
    }

    @Override
    public Optional<PlanUid> getPlanUid() {
        // Not tied to a plan, so there is no uid. publishEvent therefore posts a null plan uid.
        return Optional.empty();
    }

    @Override
    public Set<PathV3> getScanPaths() {
        return scanPaths;
    }

    @Override
    public boolean doLfvMaintenance() {
        return lfvMaintenanceEnabled;
    }

    @Override
    public String toString() {
        // The LFV maintenance flag is logged under the name checkForDeletes, matching
        // PlanScanWork's output.
        return Logger.processObjects("scanPaths={} checkForDeletes={}",
            getScanPaths(), doLfvMaintenance());
    }

    @Override
    protected void preScan() {

    }

    @Override
    protected void publishEvent() {
        // Always posted, unlike PlanScanWork, which posts only for backup plans.
        systemEventBus.post(new ScanV3StartedEvent(getPlanUid().orElse(null)));
    }
}
