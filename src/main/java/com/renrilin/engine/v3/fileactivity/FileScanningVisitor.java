/*
 * Walks a file tree for a scan. Each directory and file that passes the plan-interest check, and
 * optionally the metadata exclusion check, is reported to the publisher and counted.
 * preVisitDirectory prunes whole subtrees for deselected or excluded directories; symbolic-link
 * and other special directories are reported but not entered. visitFile applies only the exclusion
 * check. visitFileFailed reports links and special files as scanned, and on Windows root installs
 * it can grant access and retry through visitFile. Directory and file visits first check the
 * thread's interrupt flag and throw ScanInterruptedException, which propagates out of the walk;
 * numFilesScanned is read afterwards through getNumFilesScanned.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.win.detect.WinCloudStorageLocationProvider;
import com.renrilin.os.win.detect.WinFileAccessUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Optional;

/*
 * File visitor that communicates to the V3 file activity monitor which files are
 * interesting. This visitor will also terminate if the thread it is running in is
 * interrupted
 */
public class FileScanningVisitor implements FileVisitor<java.nio.file.Path> {
    private static final Logger log = LoggerFactory.getLogger(FileScanningVisitor.class, "V3E::");
    private final V3EngineSettingsService settingsService;
    private final FileUtilityService fileUtilityService;
    private final V3FileChangePublisher publisher;
    private final IMetadataHandler metadataHandler;
    private final Optional<PlanUid> planUid;
    /**
     * Set once in the constructor as the negation of shouldProcessExcludedPaths; when true,
     * metadata-excluded directories are pruned and excluded files are not reported.
     */
    private final boolean shouldSkipExcludedPaths;
    /**
     * Counts every entry reported to the publisher, including links and special files recovered in
     * visitFileFailed; it is a plain field with no synchronization.
     */
    private long numFilesScanned;

    /**
     * Constructor
     *
     * @param fileUtilityService
     *            the file utility service
     * @param publisher
     *            the file change publisher
     * @param metadataHandler
     *            the exclusion checker
     * @param planUid
     *            the uid of the plan to scan
     */
    FileScanningVisitor(V3EngineSettingsService settingsService,
                        FileUtilityService fileUtilityService,
                        V3FileChangePublisher publisher,
                        IMetadataHandler metadataHandler,
                        Optional<PlanUid> planUid,
                        boolean shouldProcessExcludedPaths) {
        this.fileUtilityService = fileUtilityService;
        this.settingsService = settingsService;
        this.publisher = publisher;
        this.metadataHandler = metadataHandler;
        this.planUid = planUid;

        numFilesScanned = 0;
        shouldSkipExcludedPaths = !shouldProcessExcludedPaths;
    }

    /** Get the number of files scanned */
    long getNumFilesScanned() {
        return numFilesScanned;
    }

    @Override
    public FileVisitResult preVisitDirectory(java.nio.file.Path dir, BasicFileAttributes attrs) throws IOException {
        // Checked before any work so an interrupted scan stops at the next directory without
        // reporting it.
        stopIfInterrupted();
        final File file = dir.toFile();

        PathV3 c42Path = new PathV3(file);
        // The plan-interest check runs whatever the exclusion flag, so a deselected directory is
        // neither reported, counted nor descended into.
        if (!settingsService.isInterested(planUid, c42Path)) {
            log.debug("Scan skipping a deselected path: {}", dir);
            return FileVisitResult.SKIP_SUBTREE;
        }

        // The exclusion lookup is only made when excluded paths are being skipped; otherwise
        // excluded directories are reported and walked like any other.
        if (shouldSkipExcludedPaths && metadataHandler.isExcluded(dir.toFile().getAbsolutePath())) {
            log.debug("Scan skipping a metaddata excluded path: {}", dir);
            return FileVisitResult.SKIP_SUBTREE;
        }

        // The directory is reported with the true flag before the special-type check below, so a
        // linked or special directory is still reported and counted even though it is not entered.
        publisher.fileScanned(dir.toString(), true, planUid);
        numFilesScanned++;


        // Only on Linux is each reported directory also registered for watching; other systems
        // register nothing here.
        if (SystemProperties.isOs(Os.Linux)) {
            publisher.watchDirectory(file);
        }

        // Example: a symlinked directory reaching this point has already been reported, counted
        // and, on Linux, watched; only its contents are skipped.
        if (attrs.isOther() || attrs.isSymbolicLink()) {
            log.debug("Scan is not following special directory types: {}", dir);
            return FileVisitResult.SKIP_SUBTREE;
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException {
        stopIfInterrupted();

        // An excluded file returns CONTINUE rather than SKIP_SUBTREE because a file has no
        // subtree; its siblings are still visited.
        if (shouldSkipExcludedPaths && metadataHandler.isExcluded(file.toFile().getAbsolutePath())) {
            log.debug("Scan skipping a metaddata excluded file: {}", file);
            return FileVisitResult.CONTINUE;
        }

        publisher.fileScanned(file.toString(), false, planUid);
        numFilesScanned++;
        return FileVisitResult.CONTINUE;
    }

    /*
     * Links and other special files are still reported as scanned. On Windows, an access
     * failure inside a Google Drive location triggers a permission update and a retry.
     * All other failures are logged and the walk continues.
     */
    @Override
    public FileVisitResult visitFileFailed(java.nio.file.Path file, IOException e) throws IOException {
        try {
            // Attributes are read again without following links, so an entry whose target cannot
            // be read is still recognised as a link itself.
            BasicFileAttributes attrs = fileUtilityService.readAttributes(
                file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);

            if (attrs.isSymbolicLink() || attrs.isOther()) {
                publisher.fileScanned(file.toString(), false, planUid);
                numFilesScanned++;
                return FileVisitResult.CONTINUE;
            }

            // The access-repair path runs only when all three hold: Windows, an
            // AccessDeniedException, and a root install; any other failure falls through to the
            // log below.
            if (SystemProperties.isOs(Os.Windows)
                && e instanceof AccessDeniedException
                && SystemProperties.isRootInstall()) {
                // The user home from settings is used to locate the sync folders; the process's
                // own user home is logged alongside it for comparison.
                String userHome = settingsService.getUserHome();
                log.debug("AccessDeniedException checking to see if it is a Google Drive location. file={}."
                        + " userHome={}, userHomeConfig={}",
                    file, SystemProperties.getUserHome(), userHome);

                WinCloudStorageLocationProvider storageLocationProvider = new WinCloudStorageLocationProvider(userHome);
                List<CloudStorageProvider> gdriveLocations = storageLocationProvider.getGoogleBackupAndSyncLocations();
                PathV3 failedPath = new PathV3(file.toFile());
                for (CloudStorageProvider location : gdriveLocations) {
                    PathV3 drivePath = new PathV3(new File(location.getPath()));
                    // True when the failed path lies inside one of the provider's sync locations;
                    // the first match decides the outcome.
                    if (drivePath.contains(failedPath)) {
                        log.debug("Failed path was a Google Drive location. Updating permissions. file={}", file);
                        WinFileAccessUtility winFileAccessUtility = new WinFileAccessUtility();
                        boolean result = winFileAccessUtility.giveAccessToSystemUserForEntirePath(file);
                        // If granting access fails, the entry is logged and skipped, and the walk
                        // continues.
                        if (!result) {
                            log.info("Failed to update the permissions of the Google Drive folder.");
                            return FileVisitResult.CONTINUE;
                        }
                        // The retry goes through visitFile with the attributes read above, so the
                        // interrupt check and exclusion check apply again before the entry is
                        // reported as a file and counted.
                        return visitFile(file, attrs);
                    }
                }
                // No sync location contained the failed path, so the access failure is only
                // logged.
                log.info("Scan file failed due to lack of access permissions. file={}, visitError={}",
                    file, e.toString());
                return FileVisitResult.CONTINUE;
            }
            log.info("Scan file failed to visit file. file={}, visitError={}", file, e.toString());
        } catch (NoSuchFileException ioe) {
            log.info("Scan file failed because file no longer exists. file={}", file);
        } catch (IOException ioe) {
            log.info("Scan file failed to visit file. file={}, visitError={}, readAttributesError={}",
                file, e.toString(), ioe.getMessage());
        }
        // Every path out of this method continues the walk unless the retry through visitFile
        // throws.
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(java.nio.file.Path dir, IOException e) throws IOException {
        // Returns CONTINUE whatever e holds, so the walk moves on to the next sibling.
        return FileVisitResult.CONTINUE;
    }

    /*
     * @throws ScanInterruptedException if the current thread is interrupted
     * and we want to exit the directory walker
     */
    private void stopIfInterrupted() throws ScanInterruptedException {
        // isInterrupted does not clear the flag, so the thread stays marked as interrupted for the
        // caller after the exception is thrown.
        if (Thread.currentThread().isInterrupted()) {
            throw new ScanInterruptedException();
        }
    }

    /*
     * Exception thrown when we stop a scan because our thread was interrupted.
     */
    static class ScanInterruptedException extends IOException {
        private static final long serialVersionUID = 5500340498792751432L;
    }

}
