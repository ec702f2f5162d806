package com.renrilin.engine.v3;

import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.IAuthorizedService;

import java.util.Optional;

/**
 * Settings consumed by the forensics engine. Enabled state and plan uid depend on licensing and
 * local storage as well as on general settings.
 */
public interface IForensicsSettingsService extends IAuthorizedService {

    /**
     * Implementations may cache these rules. ForensicsSettingsService rebuilds them when included,
     * excluded or system-exclusion settings change.
     */
    public PathSelectionRules getForensicsPathSelectionRules();

    public long getForensicsScanInterval();

    /**
     * Determine the next processing time as now + PROCESSING_INTERVAL
     */
    public long getNextProcessingTime();

    /**
     * Returns true if forensics is enabled through the setting FILE_FORENSICS_ENABLED and the product is licensed
     * for forensics.
     */
    public boolean isForensicsEnabled();

    /**
     * Returns the DIS report size.
     */
    public int getReportSize();

    /**
     * Returns the DIS report delay between reports.
     */
    public long getReportDelay();

    /**
     * Returns the address of the data ingest service to send data to.
     */
    public String getDataIngestServiceAddress();

    /**
     * Returns the PlanUid if forensics is enabled and the PlanUid can be found, otherwise absent
     */
    public Optional<PlanUid> getForensicsPlanUid();

    /**
     * Returns the number of bytes where upload attempts should be aborted
     * because appears to be offline
     */
    public long getOfflineThresholdHighWatermark();

    /**
     * Returns the number of bytes where we should continue to attempt
     * to upload because the warning to abort is cleared
     */
    public long getOfflineThresholdLowWatermark();

    /**
     * Returns whether we should process open files.
     */
    boolean shouldProcessOpenFiles();

}
