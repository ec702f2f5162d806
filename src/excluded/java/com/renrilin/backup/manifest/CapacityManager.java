/*
 * Decides whether a backup source can keep writing, and caches the outcome on the source's
 * BackupStats through setOutOfSpace. A hosted destination asks the backup manager, at most every
 * 15 minutes unless a reset is forced. A client destination refreshes disk free space and manifest
 * usage at most every 5 minutes. It flags full when free space falls below 1% of the partition
 * (capped at 1 GB), or when usage plus bytes sent this session reaches the allotted capacity.
 * Reaching 98% of the allotment, or the free-space floor, can queue a reduce job, limited to once
 * per day. Changing the allotment stores it in the server properties and may clear the manifest.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.OutOfSpaceStats.OutOfSpaceReason;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.os.DiskSpace;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CapacityManager {

    private static final Logger log = Logger.getLogger(CapacityManager.class.getName());

    // one day in milliseconds
    private static final long ENQUEUE_DELAY = 86400000L;

    private final BackupSource source;
    private boolean hostedDestination;

    /**
     * -1 means no limit; every allotment test is skipped while it is -1.
     */
    private long allotted = -1;
    /**
     * Selects whether usage covers all related manifests or only this source's manifest.
     */
    private boolean allottedForAllRelated = true;
    /**
     * Shared refresh throttle for both destination kinds; starting at 0 makes the first check
     * refresh.
     */
    private long lastReset;
    /**
     * -1 means usage is unknown, which disables the allotment check until the next successful
     * refresh.
     */
    private long usage = -1;
    /**
     * Read and written only inside the synchronized block in enqueueForReduction.
     */
    private long lastEnqueued;

    public CapacityManager(BackupSource source, boolean hostedDestination) {
        this.source = source;
        this.hostedDestination = hostedDestination;
    }

    public long getAllottedCapacity() {
        return allotted;
    }

    public void setAllottedCapacity(long allotted, boolean allRelated) {
        // Don't need to do anything for hosted
        if (!hostedDestination) {
            // minimum allotted capacity is 1 GB
            if (allotted != -1 && allotted < 1073741824L) {
                // The parameter itself is raised, so 500 MB becomes 1073741824. Both the stored
                // value and the change test then use it, while -1 passes through unchanged.
                allotted = 1073741824L;
            }
            long old = this.allotted;
            this.allotted = allotted;
            this.allottedForAllRelated = allRelated;

            // confirmAllottedCapacity compares against the stored server property, not against
            // old.
            if (allotted != old) {
                // Confirm the changed capacity against the stored server properties
                confirmAllottedCapacity();
            }
        }
    }

    /**
     * Confirms the allotted capacity against the stored server properties. If the capacity was reduced below the
     * current usage, this manifest is cleared.
     */
    public void confirmAllottedCapacity() {
        // Until the manifest manager is initialized, the new value lives only in this object.
        if (!hostedDestination && source.getManifestMgr().isInitialized()) {
            try {
                long oldAllottedCapacity = source.getManifestMgr().getServerProperties().getAllottedCapacity();
                if (allotted != oldAllottedCapacity) {
                    source.getManifestMgr().getServerProperties().setAllottedCapacity(allotted).store();

                    // Only a lower new limit, or a move away from unlimited, can clear; a move to
                    // -1 never does. Example: with old 10 GB, new 5 GB and usage 6 GB, the
                    // manifest is cleared.
                    if (allotted != -1 && (allotted < oldAllottedCapacity || oldAllottedCapacity == -1)) {
                        log.info("New allotted capacity is less than previous...determining current size - allotted="
                                + allotted + ", old=" + oldAllottedCapacity + ", " + this);
                        long currentUsage = getCurrentUsage();
                        if (currentUsage > allotted) {
                            log
                                    .info("Current usage is greater than allotted capacity...CLEARING this manifest!! - allotted="
                                            + allotted + ", currentUsage=" + currentUsage + ", " + this);
                            // Not-ready and ready bracket the clear with the same code. The cached
                            // out-of-space state is dropped because the cleared manifest no longer
                            // holds the data it described.
                            source.backupNotReady(BackupNotReadyCode.CAPACITY_REDUCED);
                            source.getManifestMgr().clear();
                            source.setOutOfSpace(null);
                            source.backupReady(BackupNotReadyCode.CAPACITY_REDUCED);
                        }
                    }
                }
            } catch (IOException e) {
                log.log(Level.WARNING, msg("Exception checking allotted capacity " + e), e);
            }
        }
    }

    public boolean hasSpace() {
        // Passes false, so a cached result may be reused within the refresh interval.
        return checkCapacity(false) == null;
    }

    /** Checking all out-of-space conditions. Resets the last reset time. */
    public void checkCapacity() {
        checkCapacity(true);
    }

    /**
     * Check all out-of-space conditions.<br>
     * - If the destination is client, it will check FREE_SPACE and then allotted space (if set).<br>
     * - If the destination is hosted, it will ask the backup manager whether the source still has capacity.
     * 
     * @param reset boolean to indicate if the free space and current usage should be reset now; otherwise they are
     *            refreshed only after a minimum interval.
     */
    public OutOfSpaceStats checkCapacity(boolean reset) {
        if (hostedDestination) {
            return checkHostedCapacity(reset);
        } else {
            return checkClientCapacity(reset);
        }
    }

    private OutOfSpaceStats checkHostedCapacity(boolean reset) {
        assert hostedDestination;
        long now = System.currentTimeMillis();
        // Between refreshes, the value returned below is whatever out-of-space state the stats
        // already hold.
        if (reset || now - lastReset >= (15 * 60 * 1000L)) {
            lastReset = now;
            boolean hasCapacity = source.getBackupManager().hasCapacity(source.getSourceId());
            if (hasCapacity) {
                source.setOutOfSpace(null);
            } else {
                log.info(msg("Hosted destination determined out of space (i.e. quota reached)."));
                OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceReason.QUOTA_REACHED);
                source.setOutOfSpace(oos);
            }
        }
        BackupStats stats = source.getStats();
        OutOfSpaceStats oos = stats.getOutOfSpace();
        return oos;
    }

    private OutOfSpaceStats checkClientCapacity(boolean reset) {
        assert !hostedDestination;

        BackupStats stats = source.getStats();
        OutOfSpaceStats oos = null;
        long now = System.currentTimeMillis();
        // Usage is refreshed before free space; both feed the checks below.
        if (reset || now - lastReset > 5 * 60 * 1000L) {
            lastReset = now;
            setCurrentUsage();
            setSpace(stats);
        }
        // During the compact step, this reason is returned without being stored on the source.
        if (stats.isOutOfSpace()) {
            ArchiveMaintenanceStats archiveMaintenanceStats = source.getArchiveMaintenanceStats();
            if (archiveMaintenanceStats != null
                    && archiveMaintenanceStats.getReduceState() == ReduceState.STEP_4_COMPACT_BLOCKS) {
                // Out of space during the compact step
                return new OutOfSpaceStats(OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
            }
        }

        try {
            // Already out of space and no reset requested: keep the current state
            if (stats.isOutOfSpace() && !reset) {
                // For a client destination, a full state is re-evaluated, and so can clear, only
                // on a reset call.
                oos = stats.getOutOfSpace();
                log.info(msg("Already out of space, skipping..."));
            } else {
                long estFreeSpace = stats.getEstimatedFreeSpace();
                long minFreeSpace = stats.getMinimumFreeSpace();

                // This is ok if there is no estimated free space (-1)
                if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
                    // Free space is read again so that a value up to 5 minutes old cannot declare
                    // the destination full.
                    setSpace(stats); // re-read free space before indicating full
                    estFreeSpace = stats.getEstimatedFreeSpace();
                    if (estFreeSpace > -1 && (estFreeSpace < minFreeSpace)) {
                        log
                                .warning(msg("Estimated free space is less than the minimum allowed...indicating full! - estFreeSpace="
                                        + estFreeSpace + ", minFreeSpace=" + minFreeSpace));
                        oos = new OutOfSpaceStats(OutOfSpaceReason.FREE_SPACE_LIMIT_REACHED);
                        enqueueForReduction(oos.getReason());
                    }
                }
                // The allotment is checked only when free space did not already trigger, and both
                // the limit and the usage are known.
                if (oos == null && allotted > -1 && usage > -1) {
                    // Usage is sampled at refresh, so bytes sent this session are added on top.
                    // Example: with allotted 10 GB, usage 9.7 GB and 0.1 GB sent, 9.8 GB reaches
                    // 98% and triggers reduction without being full.
                    long bytesUsed = usage + stats.getSessionActualBytesSent();
                    if (bytesUsed >= allotted) {
                        log.warning(msg("Allotted capacity reached...indicating full! - bytesUsed=" + bytesUsed
                                + ", allotted=" + allotted));
                        oos = new OutOfSpaceStats(OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
                        oos.setAllotted(allotted);
                        reduceIfNecessary(bytesUsed);
                    } else if (bytesUsed >= (0.98 * allotted)) {
                        reduceIfNecessary(bytesUsed);
                    }
                }
                // Stores null when no condition was found, clearing any earlier state.
                source.setOutOfSpace(oos);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, msg("Exception checking capacity" + e), e);
        }
        return oos;
    }

    public long getEstimatedFreeSpace() {
        BackupStats stats = source.getStats();
        setSpace(stats);
        long estimatedFreeSpace = stats.getEstimatedFreeSpace();
        return estimatedFreeSpace;
    }

    private void setSpace(BackupStats stats) {
        try {
            DiskSpace ds = DiskSpace.getDiskSpace(new File(source.getManifestMgr().getManifestPath()));
            stats.setEstimatedFreeSpace(ds.getFreeSpace());

            // Minimum free space is 1% of the total space on the manifest path's partition, capped at 1 GB
            long minFreeSpace = -1;
            long totalSpace = ds.getTotalSpace();
            if (totalSpace > -1) {
                // Example: a 50,000,000,000-byte partition gives 500,000,000, while a 500 GB
                // partition is capped at 1073741824. An unknown total leaves the floor at -1,
                // which the free-space check ignores.
                minFreeSpace = Math.min((long) (totalSpace * 0.01), 1073741824L);
            }
            stats.setMinimumFreeSpace(minFreeSpace);
        } catch (Exception e) {
            log.log(Level.WARNING, msg("Exception getting/setting free space! " + e), e);
        }
    }

    private void setCurrentUsage() {
        try {
            this.usage = getCurrentUsage();
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception setting current usage " + e + ", " + this, e);
            // A failed read disables the allotment check until the next refresh.
            this.usage = -1;
        }
    }

    private long getCurrentUsage() throws IOException {
        if (allottedForAllRelated) {
            return source.getSizeOfAllRelatedManifests();
        }
        return source.getManifestMgr().getManifestSize();
    }

    /**
     * Check to see if reduction is necessary (i.e. we have reached 98% of allotted capacity).
     */
    private void reduceIfNecessary(long usage) throws IOException {
        // Tests the backup manager's hosted flag rather than this object's field.
        if (!source.getBackupManager().isHostedDestination()) {
            ManifestManager mm = source.getManifestMgr();
            if (allotted > -1 && usage >= (0.98 * allotted)) {
                ReduceState reduceState = mm.getProperties().getReduceState();
                // Nothing is enqueued while a reduction is already queued or running.
                if (reduceState == ReduceState.OFF) {
                    Manifest manifest = mm.openManifest();
                    if (manifest != null) {
                        try {
                            // Estimate the usage if this manifest were reduced to its total backup length
                            long backupSize = manifest.getBlockArchive().getTotalBackupLength();
                            long thisManifestSize = mm.getManifestSize();
                            // Example: with usage 9.9 GB, this manifest 3 GB and backup length 2.5
                            // GB, the estimate is 9.4 GB. Against a 10 GB allotment that is below
                            // 9.8 GB, so nothing is queued.
                            long sizeAfterReduction = usage - thisManifestSize + backupSize;
                            if (sizeAfterReduction >= (0.98 * allotted)) {
                                enqueueForReduction(OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
                            }
                        } finally {
                            // The manifest is closed even if reading the lengths throws.
                            mm.closeManifest(manifest);
                        }
                    } else {
                        log.warning(msg("Unabled to open the Manifest, skipping reduceIfNecessary"));
                    }
                }
            }
        } else {
            log.fine(msg("Hosted destinations do not reduce based on capacity"));
        }
    }

    private void enqueueForReduction(OutOfSpaceReason reason) throws IOException {
        // Need to not enqueue more often than our delay
        boolean okToEnqueue = false;
        // The check-and-set is atomic, so concurrent callers cannot both claim the slot. The slot
        // is taken before the reduce state is read, so a skipped enqueue still uses up the day.
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - lastEnqueued > ENQUEUE_DELAY) {
                okToEnqueue = true;
                lastEnqueued = now;
            }
        }
        if (okToEnqueue) {
            BackupArchiveProperties props = source.getManifestMgr().getProperties();
            ReduceState reduceState = props.getReduceState();
            if (reduceState == ReduceState.OFF) {
                log.info(msg("Enqueuing for reduction. " + reason));
                // The QUEUED state is stored before the job is enqueued.
                props.setReduceState(ReduceState.QUEUED).store();
                // Clear the last maintenance check timestamp
                source.setLastShouldRunMaintenanceTimestamp(0);
                source.enqueueReduceJob(true);
            }
        }
    }

    private final String msg(String msg) {
        // Appends toString so every log line names the source and the current limits.
        return "CM:: " + msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CapacityManager[").append(source.getIdPair());
        b.append(", hostedDestination = ").append(hostedDestination);
        b.append(", allotted = ").append(allotted);
        b.append(", allottedForAllRelated = ").append(allottedForAllRelated);
        b.append(", lastReset = ").append(lastReset);
        b.append("]");
        return b.toString();
    }
}
