package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.DiskSpace;

import java.io.IOException;

/**
 * Manifest's Archive capacity manager.
 */
public class CapacityManager {

    private static final Logger log = LoggerFactory.getLogger(CapacityManager.class);

    /**
     * 24 hrs
     */
    private static final long ENQUEUE_DELAY = 24 * 60 * 60 * 1000;

    private final BackupServerV1 source;

    private boolean hostedDestination;

    /**
     * -1 means no allotment is known, so usage is never compared against it. A hosted destination
     * starts at 0, which sends checkCapacity down the hosted path.
     */
    private long allotted = -1;

    // indicates whether allotted space is for all backupIds that the sourceId has as a destination.
    private boolean allottedForAllRelated = true;

    private long lastReset;

    private long usage = -1;

    private long lastEnqueued;

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public CapacityManager(BackupServerV1 source, boolean hostedDestination) {
        this.source = source;
        this.hostedDestination = hostedDestination;
        if (hostedDestination) {
            allotted = 0;
        }
        // client may specify its allotted space via setAllottedCapacity
    }

    /**
     * The amount of space allocated to the destination has changed. Enforce lower bound of 1GB if this backup set's
     * destination is not a hosted server.
     */
    public void setAllottedCapacity(long newAllotted, boolean allRelated) {
        // For a non-hosted destination the allotment is raised to at least 1,000,000,000 bytes
        // (500,000,000 becomes 1,000,000,000). -1 passes through unchanged as "unset".
        if (!hostedDestination && newAllotted != -1 && newAllotted < 1000000000) {
            newAllotted = 1000000000;
        }
        long old = allotted;
        allotted = newAllotted;
        allottedForAllRelated = allRelated;
        // re-check OOS state when the allotment changes
        if (newAllotted != old) {
            checkCapacity(true);
        }
    }

    public boolean hasSpace() {
        return checkCapacity(false) == null;
    }

    public void checkCapacity() {
        checkCapacity(true);
    }

    public OutOfSpaceStats checkCapacity(boolean reset) {
        // if client hasn't set allotted (allotted = -1) Archive capacity is not checked against it
        // hosted destinations start with allotted set to zero
        boolean checkHosted = hostedDestination && allotted == 0;
        if (checkHosted) {
            return checkHostedCapacity(reset);
        } else {
            return checkClientCapacity(reset);
        }
    }

    /**
     * Managed accounts. Return OutOfSpaceStats if the BackupStats reports that we're out of space.
     */
    private OutOfSpaceStats checkHostedCapacity(boolean reset) {
        assert hostedDestination;
        return source.getStats().getOutOfSpace();
    }

    /**
     * Non-managed accounts. Usage and free space are refreshed on reset or periodically, then free space and allotted
     * capacity are evaluated.
     * <p>
     * If the archive is out of space while compacting blocks, report that not enough free space exists to compact the
     * archive.
     */
    private OutOfSpaceStats checkClientCapacity(boolean reset) {

        BackupServerStats stats = source.getStats();

        long now = System.currentTimeMillis();
        // Usage and disk space are re-read at most every 5 minutes (300,000 ms) unless reset
        // forces it.
        if (reset || now - lastReset > 5 * 60 * 1000) {
            lastReset = now;
            setCurrentUsage();
            setSpace(stats);
        }
        // Running out during block compaction takes priority over every other reason. It returns
        // before source.setOutOfSpace is called.
        if (stats.isOutOfSpace()) {
            ArchiveMaintenanceStats archiveMaintenanceStats = source.getStats().getArchiveMaintenanceStats();
            if (archiveMaintenanceStats != null
                    && archiveMaintenanceStats.getReduceState() == BackupArchiveProperties.ReduceState.STEP_4_COMPACT_BLOCKS) {
                return new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
            }
        }
        OutOfSpaceStats oos = null;
        try {
            // Already out and not forced: report the cached state rather than re-evaluating.
            if (stats.isOutOfSpace() && !reset) { // Already out, so skip...
                oos = stats.getOutOfSpace(); // cached state
                source.setOutOfSpace(oos);
                log.info(msg("Already out of space, skipping..."));
            } else {
                // Free space check - get current, refresh if necessary, and eval...
                long estFreeSpace = stats.getEstimatedFreeSpace();
                long minFreeSpace = stats.getMinimumFreeSpace();
                // -1 means free space is unknown and is never treated as full. A low estimate is
                // measured again before the archive is declared full, so a stale value alone
                // cannot trigger it.
                if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
                    setSpace(stats);
                    estFreeSpace = stats.getEstimatedFreeSpace(); // reload
                    if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
                        log.warn(msg("Estimated free space is less than the minimum allowed...indicating full! - estFreeSpace="
                                        + estFreeSpace + ", minFreeSpace=" + minFreeSpace));
                        oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.FREE_SPACE_LIMIT_REACHED);
                        enqueueForReduction(oos.getReason());
                    }
                }
                // usage is -1 after a failed read, which skips this check.
                if (oos == null && allotted > 0 && usage > -1) { // don't check allotted unless we know it
                    long bytesUsed = usage;
                    // include what the current backup session has sent so far
                    bytesUsed += (stats.isBackingUp() ? stats.getSessionActualBytesSent() : 0);

                    if (bytesUsed >= allotted) {
                        log.warn(msg("Allotted capacity reached...indicating full! - bytesUsed=" + bytesUsed
                                + ", allotted=" + allotted));
                        oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
                        oos.setAllotted(allotted);
                        reduceIfNecessary(bytesUsed);
                    } else if (bytesUsed >= .98 * allotted) { // reduce if the current backup set will push us over 98%
                        reduceIfNecessary(bytesUsed);
                    }
                }
                // A null oos clears any earlier out-of-space state on the source.
                source.setOutOfSpace(oos);
            }
        } catch (IOException e) {
            // On IOException the source state is not updated, and any oos built so far is still
            // returned.
            log.warn(msg("Problem checking capacity" + e), e);
        }
        return oos;
    }

    public long getEstimatedFreeSpace() {
        BackupServerStats stats = source.getStats();
        setSpace(stats);
        long estimatedFreeSpace = stats.getEstimatedFreeSpace();
        return estimatedFreeSpace;
    }

    /**
     * Hosted destinations never measure local disk, so their free-space figures stay as the stats
     * hold them.
     */
    private void setSpace(BackupServerStats stats) {
        if (hostedDestination) {
            return;
        }
        try {
            DiskSpace ds = new DiskSpace(fileUtilityService.newFile(source.getManifestMgr().getManifestPath()));
            stats.setEstimatedFreeSpace(ds.getFreeSpace());
            long minFreeSpace = -1;
            long totalSpace = ds.getTotalSpace();
            if (totalSpace > -1) {
                // Minimum free space is 1% of the volume, capped at 1,000,000,000 bytes. A 50 GB
                // disk gives 500 MB; a 500 GB disk gives 5 GB, capped to 1 GB.
                minFreeSpace = Math.min((long) (totalSpace * .01), 1000000000);
            }
            stats.setMinimumFreeSpace(minFreeSpace);
        } catch (Exception e) {
            log.warn(msg("Problem getting/setting free space! " + e), e);
        }
    }

    private void setCurrentUsage() {
        try {
            usage = getCurrentUsage();
        } catch (IOException e) {
            log.warn("Problem setting current usage " + e + ", " + this, e);
            usage = -1; // set usage = -1 so that the allotted space case is not triggered
        }
    }

    private long getCurrentUsage() throws IOException {
        // Usage covers every related manifest or only this one, matching the scope of the
        // allotment.
        if (allottedForAllRelated) {
            return source.getSizeOfAllRelatedManifests();
        } else {
            return source.getManifestMgr().getManifestSize();
        }
    }

    private void reduceIfNecessary(long usage) throws IOException {
        ManifestManager mm = source.getManifestMgr();
        if (allotted > 0 && usage >= .98 * allotted) {
            BackupArchiveProperties.ReduceState reduceState = mm.getProperties().getReduceState();
            if (reduceState == BackupArchiveProperties.ReduceState.OFF) {
                AgentManifest manifest = mm.openManifest();
                if (manifest != null) {
                    try {
                        long backupSize = manifest.getBlockArchive().getTotalBackupLength();
                        long thisManifestSize = mm.getManifestSize();
                        // Estimate if this archive were reduced: swap its on-disk size for its
                        // active backup length. Usage 99 GB, manifest 30 GB, backup 25 GB gives 94
                        // GB.
                        long sizeAfterReduction = usage - thisManifestSize + backupSize;
                        if (sizeAfterReduction >= .98 * allotted) {
                            // If reducing this archive still wouldn't bring us under the threshold,
                            // enqueue the reduction
                            enqueueForReduction(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
                        }
                    } finally {
                        // Closed in finally so the manifest is released even if a size read
                        // throws.
                        mm.closeManifest(manifest);
                    }
                } else {
                    log.warn(msg("Unabled to open the Manifest, skipping reduceIfNecessary"));
                }
            }
        }
    }

    private void enqueueForReduction(OutOfSpaceStats.OutOfSpaceReason reason) throws IOException {
        boolean okToEnqueue = false;
        // Only the timestamp test runs under the lock. At most one enqueue is attempted per 24
        // hours per instance, and the first call passes because lastEnqueued starts at 0.
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - lastEnqueued > ENQUEUE_DELAY) {
                okToEnqueue = true;
                lastEnqueued = now;
            }
        }
        if (okToEnqueue) {
            BackupArchiveProperties props = source.getManifestMgr().getProperties();
            BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
            if (reduceState == BackupArchiveProperties.ReduceState.OFF) {
                log.info(msg("Enqueuing for reduction. " + reason));
                // The QUEUED state is stored before the job is enqueued. The maintenance timestamp
                // is reset to 0 before enqueueing.
                props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                source.setLastShouldRunMaintenanceTimestamp(0);
                source.enqueueReduceJob(true);
            }
        }
    }

    private final String msg(String msg) {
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
