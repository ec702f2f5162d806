package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Optional;
import java.util.Set;

/*
 * Decides whether a scan should run and whether excluded paths are processed, then
 * scans the given paths, either for a plan or as a manual scan without a plan.
 */
public class ScanAlgorithm {
    static final Logger log = LoggerFactory.getLogger(ScanAlgorithm.class, "V3E::");

    private final IPlanNetworkService planNetworkService;
    private final IForensicsSettingsService forensicsSettingsService;
    private final V3EngineSettingsService settingsService;
    private final V3FileScanner fileScanner;

    ScanAlgorithm(FileActivityDependencies fileActivityDependencies) {
        planNetworkService = fileActivityDependencies.getPlanNetworkService();
        forensicsSettingsService = fileActivityDependencies.getForensicsSettingsService();
        settingsService = fileActivityDependencies.getSettingsService();
        fileScanner = fileActivityDependencies.getFileScanner();
    }

    /**
     * Manual scan of a set of file system paths.
     *
     * @param scanPaths
     *            scanPaths
     * @param fileActivityDependencies
     *            the file activity dependencies to use
     * @return a summary of the scan result
     */
    static ScanResult scan(Set<PathV3> scanPaths, FileActivityDependencies fileActivityDependencies) {
        // A fresh instance per manual scan, with no plan.
        return new ScanAlgorithm(fileActivityDependencies).scan(Optional.empty(), scanPaths);

    }

    /**
     * Scan of the given paths, optionally for a plan.
     *
     * @param planUid
     *            the plan to scan, if any
     * @return a summary of the scan result
     */
    ScanResult scan(Optional<PlanUid> planUid,
                    Set<PathV3> scanPaths) {

        // With neither V3 on the network nor forensics enabled, the scan reports SUCCESSFUL with
        // zero files. A nothing-to-do scan therefore looks finished rather than failed.
        if (!planNetworkService.isNetworkUsingV3() && !forensicsSettingsService.isForensicsEnabled()) {
            log.debug("V3 absent from network and file forensics is disabled: skipping scan of {}", scanPaths);
            return new ScanResult.Builder()
                .stopReason(ScanResult.StopReason.SUCCESSFUL)
                .numFilesScanned(0)
                .build();
        }
        // V3 disabled locally with no forensics is reported as ERROR. PlanScanCallback then
        // reschedules without recording a success time.
        if (!settingsService.isV3Enabled() && !forensicsSettingsService.isForensicsEnabled()) {
            log.info("V3 is not enabled for backup or forensics, skipping scan of {}", scanPaths);
            return new ScanResult.Builder()
                .stopReason(ScanResult.StopReason.ERROR)
                .numFilesScanned(0)
                .build();
        }

        ScanResult result;
        Optional<PlanUid> forensicsPlanUid = forensicsSettingsService.getForensicsPlanUid();
        boolean shouldProcessExcludedPaths;
        // Excluded paths are processed only for the forensics plan itself, or for a planless scan
        // while a forensics plan exists. Without a forensics plan they are always skipped.
        if (planUid.isPresent() && forensicsPlanUid.isPresent()) {
            shouldProcessExcludedPaths = planUid.get().equals(forensicsPlanUid.get());
        } else if (forensicsPlanUid.isPresent()) {
            shouldProcessExcludedPaths = true;
        } else {
            shouldProcessExcludedPaths = false;
        }
        // The visitor stores this flag inverted, as shouldSkipExcludedPaths.
        result = fileScanner.scanPaths(planUid, scanPaths, shouldProcessExcludedPaths);
        log.debug("Scan is complete. result={}", result);

        return result;
    }
}
