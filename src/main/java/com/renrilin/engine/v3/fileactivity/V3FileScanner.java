/*
 * Walks the on-disk tree of each requested path with a new FileScanningVisitor and sums the
 * visitors' file counts into a ScanResult. The publisher, settings and file utility collaborators
 * must be set through the package-private setters before scanPaths is called. The result starts as
 * SUCCESSFUL. The first exception changes it to INTERRUPTED or ERROR and skips all remaining
 * paths.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.Optional;
import java.util.Set;

public class V3FileScanner {

    private static final Logger log = LoggerFactory.getLogger(V3FileScanner.class, "V3E::");

    /**
     * These stay null until the setters are called.
     */
    private V3EngineSettingsService settingsService;
    private V3FileChangePublisher publisher;
    private FileUtilityService fileUtilityService;

    void setPublisher(V3FileChangePublisher publisher) {
        this.publisher = publisher;
    }

    void setSettingsService(V3EngineSettingsService settingsService) {
        this.settingsService = settingsService;
    }

    void setFileUtilityService(FileUtilityService fileUtilityService) {
        this.fileUtilityService = fileUtilityService;
    }

    /**
     * scan the specified paths. filter by plan if specified.
     */
    ScanResult scanPaths(Optional<PlanUid> planUid, Set<PathV3> scanPaths, boolean shouldProcessExcludedPaths) {

        // The reason is preset to SUCCESSFUL and is only replaced by the catch blocks below.
        ScanResult.Builder scanResultBuilder = new ScanResult.Builder();
        scanResultBuilder.stopReason(ScanResult.StopReason.SUCCESSFUL);

        Stopwatch sw = new Stopwatch();
        long aggregateNumFilesScanned = 0;
        // Kept outside the loop so the catch blocks can log which path was being walked.
        PathV3 currentPath = null;
        try {
            for (PathV3 path : scanPaths) {
                currentPath = path;
                // A new visitor for each path gives a per-path count and per-path visitor state.
                FileScanningVisitor scanVisitor = new FileScanningVisitor(settingsService, fileUtilityService,
                    publisher, MetadataServices.getInstance().getHandler(), planUid, shouldProcessExcludedPaths);
                File file = new File(path.getSafePath());

                // Make use of getPathOnDisk in order to deal with case-changed directories during ScanWork operations
                String correctedPath = fileUtilityService.getPathOnDisk(file);
                // The walk starts from the corrected on-disk path, not the requested one.
                file = new File(correctedPath);

                fileUtilityService.walkFileTree(file.toPath(), scanVisitor);
                // A path's count is added only after its walk completes. For example, if a first
                // path yields 100 files and the second is interrupted, numFilesScanned is 100.
                aggregateNumFilesScanned += scanVisitor.getNumFilesScanned();

            }
        } catch (FileScanningVisitor.ScanInterruptedException sie) {
            log.info("Scan stopped due to interruption. currentPath={}", currentPath);
            // The visitor signals an interruption with its own exception, which is reported as
            // INTERRUPTED rather than ERROR.
            scanResultBuilder.stopReason(ScanResult.StopReason.INTERRUPTED);
        } catch (Exception e) {
            log.warn("Failed to walk file tree for currentPath={}", currentPath, e);
            // Any other failure ends the loop, and the paths after currentPath are not scanned.
            scanResultBuilder.stopReason(ScanResult.StopReason.ERROR);
        }

        // The count and elapsed time are recorded for every outcome, including partial ones.
        scanResultBuilder.numFilesScanned(aggregateNumFilesScanned);
        scanResultBuilder.duration(sw.getElapsed());

        return scanResultBuilder.build();
    }
}
