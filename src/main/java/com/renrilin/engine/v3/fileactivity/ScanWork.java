/*
 * Runs one scan as a Callable. When both V3 and file forensics are disabled it returns an ERROR
 * result at once. Otherwise it calls the subclass hooks preScan and publishEvent, then walks the
 * subclass's scan paths with ScanAlgorithm. When doLfvMaintenance allows, it then makes a pass
 * over every entry of the local file view, which removes settled entries, strips tags of
 * uninterested plans and sends delete events for files gone from disk. During that pass each entry
 * is handled while holding the activityHandler monitor and the local storage lock, so file and
 * scan events cannot interleave with the check.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.localstorage.BackupSessionTag;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

abstract class ScanWork implements Callable<ScanResult> {

    /**
     * Shared by all subclasses, since it is package-visible and static.
     */
    static final Logger log = LoggerFactory.getLogger(ScanWork.class, "V3E::");
    private final FileActivityDependencies fileActivityDependencies;
    private final V3EngineSettingsService settingsService;
    private final ILocalStorageService localStorageService;
    private final FileUtilityService fileUtility;
    private final FileActivityHandler activityHandler;
    private final IPlanNetworkService planNetworkService;
    private final IForensicsSettingsService forensicsSettingsService;

    /**
     * The services are cached from the dependencies once. The dependencies object itself is kept
     * so that scan() can build a new ScanAlgorithm from it.
     */
    public ScanWork(FileActivityDependencies fileActivityDependencies) {
        this.fileActivityDependencies = fileActivityDependencies;
        settingsService = fileActivityDependencies.getSettingsService();
        localStorageService = fileActivityDependencies.getLocalStorageService();
        fileUtility = fileActivityDependencies.getFileUtilityService();
        activityHandler = fileActivityDependencies.getActivityHandler();
        planNetworkService = fileActivityDependencies.getPlanNetworkService();
        forensicsSettingsService = fileActivityDependencies.getForensicsSettingsService();

    }

    public abstract String getName();
    public abstract Optional<PlanUid> getPlanUid();
    public abstract Set<PathV3> getScanPaths();
    public abstract boolean doLfvMaintenance();
    protected abstract void preScan();
    protected abstract void publishEvent();

    @Override
    public abstract String toString();

    @Override
    public ScanResult call() throws Exception {
        // The scan only proceeds when at least one of the two features is on. When both are off,
        // the result has zero files scanned, and neither the hooks nor the delete check run.
        if (settingsService.isV3Enabled() == false && forensicsSettingsService.isForensicsEnabled() == false) {
            log.info("V3 is not enabled and file forensics is disabled, skipping {} scan", getName());
            return new ScanResult.Builder().stopReason(ScanResult.StopReason.ERROR).numFilesScanned(0L).build();
        }

        // preScan runs before the start is logged and before publishEvent, so subclass setup is in
        // place before any event goes out.
        preScan();

        log.info("{} scan has been started. {}", getName(), this.toString());

        publishEvent();

        //We don't set the stop reason in this method, if we encounter errors, that will be implicitly set.
        ScanResult scanResult = scan();

        Stopwatch checkForDeletesWatch = new Stopwatch();
        // The delete check is skipped when the thread's interrupt flag is set; isInterrupted reads
        // the flag without clearing it. Pruning is always requested from here. A failed check is
        // only logged, and the scan result is returned unchanged.
        if (doLfvMaintenance() && !Thread.currentThread().isInterrupted()) {
            try {
                checkForDeletes(getScanPaths(), true);
            } catch (IOException e) {
                log.warn("Check for deletes failed. {} message={}", this.toString(), e.getMessage());
            }
        }
        // The stopwatch is stopped even when the check is skipped, so the logged check duration is
        // then near zero.
        checkForDeletesWatch.stop();

        log.info("{} scan finished. status={} {} scanPathsDuration={} checkForDeletesDuration={}",
            getName(), scanResult.getStopReason(), this.toString(), Time.getElapsedTimeString(scanResult.getDuration()),
            Time.getElapsedTimeString(checkForDeletesWatch.getElapsed())
        );

        return scanResult;
    }

    /**
     * A new ScanAlgorithm is built on each call, so no algorithm state carries over between scans.
     */
    protected ScanResult scan() {
        return new ScanAlgorithm(fileActivityDependencies).scan(getPlanUid(), getScanPaths());
    }

    /**
     * Visits every local file view entry from the start. An entry is handled only when it is
     * present. It may be pruned, untagged, cleaned of forensics data, checked for a case change,
     * or reported as deleted. With prune false, entries are never removed or untagged.
     */
    protected void checkForDeletes(Set<PathV3> scanPaths, boolean prune) throws IOException {
        Stopwatch sw = new Stopwatch();
        AtomicLong numPrunedEntries = new AtomicLong();

        // The iterator is closed by try-with-resources, including on the early returns below.
        try (ILocalFilePathIterator iter = localStorageService.localFileViewGetPathIterator(null)) {
            iter.seekToStart();
            ReentrantLock lock = localStorageService.getLock();

            while (iter.valid()) {
                String path = iter.getPath();
                File current = new File(path);
                // The directory flag comes from the stored record. Plan interest is computed
                // before any lock is taken.
                PathV3 c42Path = new PathV3(path, iter.getRecordForPath().getFileType() == FileType.DIR);
                V3EngineSettingsService.PathInterestInfo interestedPlansInfo = settingsService.getInterestedPlans(c42Path);
                Set<PlanUid> interestedPlans = interestedPlansInfo.interestedBackupPlans;
                Set<PlanUid> excludedPlans = interestedPlansInfo.excludedBackupPlans;

                //Synchronize on the activity handler so no file or scan event is processed while this path is checked.
                synchronized (activityHandler) {
                    //Once we get the lock for localStorageService, no other threads are allowed to operate on it
                    lock.lock();

                    try {
                        // If the lock is not held, the whole pass ends early and the completion
                        // log line is not written.
                        if (!lock.isHeldByCurrentThread()) {
                            log.warn("LocalFileView Prune and Delete Check: Failed to obtain a lock on the LocalFileView");
                            return;
                        }

                        LocalStorageResult<LocalFile> localFileResult = localStorageService.localFileViewGet(path);

                        // A read error ends the whole pass. An absent entry only skips to the next
                        // one, because the finally block still unlocks and advances the iterator.
                        if (localFileResult.isError()) {
                            log.warn("LocalFileView Prune and Delete Check: Error reading local file information on known path. path={}, error={}", path, localFileResult.getErrorCode());
                            return;
                        } else if (!localFileResult.isPresent()) {
                            log.warn("LocalFileView Prune and Delete Check: Null response reading local file information on known path. path={}", path);
                            //go to finally
                            continue;
                        }

                        LocalFile localFile = localFileResult.get();

                        // An unselected path gets none of the steps below. It is removed only once
                        // its exclusion is processed, and otherwise stays as it is.
                        if (prune && !interestedPlansInfo.selected) {
                            pruneUnselectedPath(path, localFile, excludedPlans, numPrunedEntries);
                            //go to finally
                            continue;
                        }

                        // Untagging comes first, so forensics cleanup and the delete checks below
                        // see the entry without stale plan tags.
                        if (prune) {
                            localFile = untagPath(path, localFile, interestedPlansInfo.interestedBackupPlans);
                        }
                        localFile = activityHandler.cleanupForensics(path, localFile, interestedPlansInfo);

                        // A file that still exists only gets case-change cleanup. That call
                        // receives the original read result, not the untagged or cleaned
                        // localFile.
                        if (fileUtility.fileActuallyExists(current)) {
                            activityHandler.cleanupFileCaseChange(path, localFileResult);
                            //go to finally
                            continue;
                        }

                        boolean wasDirectory = localFile.getFileType().equals(FileType.DIR);
                        PathV3 child = new PathV3(path, null, wasDirectory, true);

                        // Only entries under one of this scan's paths are deleted or reported
                        // here. Entries under other paths keep only the untag and forensics
                        // updates made above.
                        if (isChildOfSomeParent(scanPaths, child)) {
                            // An entry already recorded as deleted is removed only when pruning.
                            // Any other missing file gets a delete FileEvent through the activity
                            // handler.
                            if (localFile.isDeletedEvent()) {
                                if (prune) {
                                    pruneDeletedPath(path, localFile, interestedPlans, excludedPlans, numPrunedEntries);
                                }
                            //Send deleted event
                            } else {
                                boolean isDirectory = localFile.getFileType() == FileType.DIR;
                                activityHandler.handleFileEvent(new FileEvent(path, isDirectory));
                            }
                        }
                    } finally {
                        // This runs on every exit from the try, including each continue and
                        // return. That is why the loop always advances and the lock is released
                        // before the next entry.
                        lock.unlock();
                        iter.next();
                    }
                }
            }
        }
        // The count covers entries removed by both prune helpers. The AtomicLong serves as a
        // counter shared with them.
        log.info("LocalFileView Prune and Delete Check: COMPLETE: Pruned {} in {} ms", numPrunedEntries, sw.getElapsed());
    }

    /**
     * Returns true if path was pruned
     */
    private boolean pruneUnselectedPath(String path, LocalFile localFile, Set<PlanUid> excludedPlans, AtomicLong numPrunedEntries) {
        // The entry is removed only once the exclusion is processed for the excluded plans. A
        // failed removal is logged, not counted, and returns false.
        if (BackupSessionTagUtil.isExcludeTaggedAndProcessed(localStorageService, planNetworkService, localFile, path, excludedPlans)) {
            if (localStorageService.localFileViewRemove(path)) {
                numPrunedEntries.incrementAndGet();
                log.trace("Removed unselected path from LocalFileView.  path={}", path);
                return true;
            } else {
                log.warn("LocalFileView Prune and Delete Check: Unable to remove local file for path. path={}", path);
            }
        }

        return false;
    }

    /**
     * Keeps only session tags whose plan is in interestedBackupPlans. For example, tags for plans
     * A and B with interested {A} leave only A's tag. The rebuilt entry is returned even when
     * writing it back fails.
     */
    public LocalFile untagPath(String path, LocalFile localFile, Set<PlanUid> interestedBackupPlans) {
        //Remove any tags for plans no longer interested in this path
        Set<BackupSessionTag> remainingTags = localFile.getSessionTags().stream().filter(p -> interestedBackupPlans.contains(p.getBackupSessionId().getPlanUid())).collect(Collectors.toSet());
        // The tag set is cleared and then refilled, so dropped tags do not survive in the builder.
        LocalFile.Builder builder = localFile.toBuilder();
        builder.clearSessionTags();
        for (BackupSessionTag t: remainingTags) {
            builder.addSessionTag(t);
        }
        localFile = builder.build();

        // The filtered entry is written back to the view before it is used further.
        if (localStorageService.localFileViewPut(path, localFile)) {
            log.trace("Untagged path within LocalFileView.  path={}", path);
        } else {
            log.warn("LocalFileView Prune and Delete Check: Unable untag local file for path. path={}", path);
        }

        return localFile;
    }

    /**
     * Returns true if path was pruned
     */
    private boolean pruneDeletedPath(String path, LocalFile localFile, Set<PlanUid> interestedBackupPlans, Set<PlanUid> excludedPlans, AtomicLong numPrunedEntries) {
        // Every interested plan must have a processed tag. The first plan that does not stops the
        // prune. An empty set passes this loop.
        for (PlanUid planId : interestedBackupPlans) {
            if (!BackupSessionTagUtil.isTaggedAndProcessed(localStorageService, planNetworkService, localFile, path, planId)) {
                log.trace("Deleted path file event not fully processed for plan={}.  path={}", planId, path);
                return false;
            }
        }

        // The exclusion must also be processed before removal, so both interested and excluded
        // plans are settled first.
        if (!BackupSessionTagUtil.isExcludeTaggedAndProcessed(localStorageService, planNetworkService, localFile, path, excludedPlans)) {
            log.trace("Deleted path exclusion not fully processed for plans={}.  path={}", excludedPlans, path);
            return false;
        }

        // Only a successful removal is counted.
        if (localStorageService.localFileViewRemove(path)) {
            log.trace("Removed file from LocalFileView because it was deleted.  path={}", path);
            numPrunedEntries.incrementAndGet();
            return true;
        } else {
            log.warn("LocalFileView Prune and Delete Check: Unable to remove local file for path. path={}", path);
        }
        return false;
    }

    /**
     * Return true if child path is contained within any of the PathV3's in possibleParents,
     * false otherwise.
     */
    @VisibleForTesting
    static protected boolean isChildOfSomeParent(Set<PathV3> possibleParents, PathV3 child) {
        // Checks each parent in turn and stops at the first one that contains the child. An empty
        // set returns false.
        for (PathV3 possibleParent : possibleParents) {
            if (possibleParent.contains(child)) {
                return true;
            }
        }
        return false;
    }
}
