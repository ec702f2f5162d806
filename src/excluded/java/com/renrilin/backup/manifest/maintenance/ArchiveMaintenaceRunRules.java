/*
 * Decides whether an archive maintenance job should be built for a backup entity, and sets up the
 * job if so. shouldRun passes the entity through a chain of gates: a one-hour throttle on repeated
 * checks, whether it is used for backup and not in use, manifest initialization and manifest
 * version. It then combines the request flag, the maintenance interval and the stored reduce state
 * to decide whether work is due. The caller gets null for a quiet skip, a skipped exception when
 * nothing is due, a rejected exception when the archive cannot be maintained, or a job with
 * reduce, verify, checksum and scrap settings applied. Several skip paths stamp the current time
 * on the entity so the next check waits an hour.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.MathUtils;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

public class ArchiveMaintenaceRunRules
{
    private static final Logger log = Logger.getLogger(ArchiveMaintenaceRunRules.class.getName());

    /**
     * Minimum gap between two evaluations of the same entity; only the exits that stamp the
     * entity's timestamp start this wait, while the other exits leave the entity free to be
     * checked again on the next call.
     */
    private static final long SHOULD_RUN_DELAY = 60 * 60 * 1000L; // 1 hour

    /**
     * Thrown when the archive cannot be maintained as it stands: a manifest older than version 4,
     * or reduce work with no retention policy or path set.
     */
    public static class ArchiveMaintenanceRejectedException extends Exception
    {
        private static final long serialVersionUID = 5086101332561955744L;
    }

    /**
     * Thrown when every gate passed but no work is due; it carries the last maintenance time from
     * the archive properties.
     */
    public static class ArchiveMaintenanceSkippedException extends Exception
    {
        private static final long serialVersionUID = 5145256691433424688L;

        private final long lastMaintenanceTimestamp;

        public ArchiveMaintenanceSkippedException(final long lastMaintenanceTimestamp)
        {
            this.lastMaintenanceTimestamp = lastMaintenanceTimestamp;
        }

        public long getLastMaintenanceTimestamp()
        {
            return lastMaintenanceTimestamp;
        }
    }

    /**
     * Returns a configured job when work is due and null for a quiet skip. A true requested flag
     * forces a job even before the interval is reached and sets the scrap threshold to zero.
     */
    public static ArchiveMaintenanceJob shouldRun(final BackupEntity backupEntity, final boolean requested, 
                                                  final Control control) throws ArchiveMaintenanceRejectedException, ArchiveMaintenanceSkippedException, IOException {

        final ManifestManager mgr = backupEntity.getManifestMgr();

        // Throttle check: a stamp 30 minutes old gives 1,800,000 ms, which is below 3,600,000, so
        // the method returns at once without changing the stamp.
        if ((System.currentTimeMillis() - backupEntity.getLastShouldRunMaintenanceTimestamp()) < SHOULD_RUN_DELAY) {
            log.finer("shouldRun(): Recently asked...skipping - lastshouldRunTimestamp=" 
                      + date(backupEntity.getLastShouldRunMaintenanceTimestamp()) + ", " + backupEntity);

            return null;
        }

        if (!backupEntity.isUsingForBackup()) {
            log.info("shouldRun(): Not using for backup...skipping - " + backupEntity);
            return null;
        }

        if (backupEntity.isInUse()) {
            log.info("shouldRun(): IN USE...skipping - " + backupEntity);
            return null;
        }


        // An uninitialized manifest is treated as temporary, so the method stamps the time and
        // retries after an hour instead of rejecting the entity.
        if (!mgr.initialize()) {
            log.info("shouldRun(): Manifest has not been initialized...skipping with delay - " + backupEntity);
            backupEntity.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            return null;
        }

        final BackupArchiveProperties props = mgr.getProperties();

        // Rejection is thrown rather than returned as null, so callers can tell a lasting refusal
        // from a temporary skip.
        if (props.getManifestVersion() < 4) {
            log.warning("shouldRun(): Manifest is NOT version 4...rejecting - " + backupEntity);
            throw new ArchiveMaintenanceRejectedException();
        }

        if (requested) {
            log.info("shouldRun(): YES, requested was TRUE " + backupEntity);
        }

        // Check Maintenance Interval
        final long interval = (Long) backupEntity.getBackupManager().getConfig().maintenanceInterval.getValue();
        final long lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();
        // The configured interval is raised to at least one day inside hasIntervalBeenReached.
        final boolean intervalReached = hasIntervalBeenReached("MAINT", interval, lastMaintenanceTimestamp, backupEntity);


        //  Check ReduceBlocks
        //  shouldReduce is true if reduce work is to continue 

        final boolean reduceEnabled = (Boolean) backupEntity.getBackupManager().getConfig().reduceEnabled.getValue();

        boolean shouldReduce = false;

        BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
        // On a backup target only compaction steps 3 and 4 are resumed; no new reduce work is
        // queued here and free space is not checked.
        if (backupEntity.isBackupTarget()) {
            //  
            //  If this is a CLIENT and we were in the middle of the
            //  compact steps of reduce work, then continue that work.
            if ((reduceState == ReduceState.STEP_3_COMPACT_FILES) || 
                (reduceState == ReduceState.STEP_4_COMPACT_BLOCKS)) 
            {
                log.info("shouldRun(): CLIENT, continuing REDUCE. reduceState=" + reduceState+ ", " + backupEntity);
                shouldReduce = true;
            }

        } else {

            //  Reduce work should be done on the server.  See if we
            //  left off in the middle of some reduce work and set shouldReduce
            //  to true if we did so that we complete whatever work needs to be
            //  done.
            if (reduceState != ReduceState.OFF) {

                // Check for enough space for migration
                if ((reduceState == ReduceState.STEP_4_COMPACT_BLOCKS) && backupEntity.getStats().isOutOfSpace())
                {
                    // Resuming compaction step 4 needs free space; when the stats report none, the
                    // method skips for an hour instead of building a job.
                    log.info("shouldRun(): Insufficient space for legacy migration...skipping with delay - " + backupEntity);
                    backupEntity.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
                    return null;
                }

                log.info("shouldRun(): SERVER, continuing REDUCE. reduceState=" + reduceState + ", " + backupEntity);
                shouldReduce = true;
            }
            else if (intervalReached || requested) {
                //  
                //  Reduce should happen on the server for ALL the clients.
                //  Intervals only matter in that we want to make sure reduce work
                //  gets queued up for all clients.  Given that don't want to 
                //  start queuing work until the maint interval is reached.
                //  Note, when the property is OFF, then shouldReduce is false
                //
                if (reduceEnabled) {
                    log.info("shouldRun(): SERVER, Maint interval reached. Setting reduce state to QUEUED. " + backupEntity);
                    // Storing QUEUED before any job runs means later calls see a state other than
                    // OFF and resume the reduce work without waiting for the interval again.
                    props.setReduceState(ReduceState.QUEUED).store();

                    // re-read cause just changed
                    reduceState = props.getReduceState();
                    shouldReduce = true;
                } else {
                    log.info("shouldRun(): Reduction is disabled! " + backupEntity);
                }
            }
        }


        // Reached only when no reduce work is set to continue; if the interval has passed, a job
        // is still built even when reduce is disabled.
        if (!requested && !intervalReached && !shouldReduce) {
            // Nothing to do
            log.fine("shouldRun(): Nothing todo...skipping with delay - " + backupEntity);
            backupEntity.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            throw new ArchiveMaintenanceSkippedException(lastMaintenanceTimestamp);
        }

        log.info("shouldRun(): Creating AMJ, requested=" + requested + ", intervalReached=" + intervalReached
                       + ", shouldReduce=" + shouldReduce + ", reduceState=" + reduceState + ", " + backupEntity);

        // The job is built before the reduce checks below; if those reject or skip, it is
        // discarded.
        final ArchiveMaintenanceResource resource = new ArchiveMaintenanceResource(backupEntity);
        final ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, control);


        // Verify, checksum and scrap settings are applied only on this branch.
        if (shouldReduce) {

            // Reuse last reduce policy and paths

            RetentionPolicy policy = mgr.getRemoteRetentionPolicy();
            // The retention policy stored in the manifest comes first, with the manager's policy
            // for this entity as a fallback; the path set has no fallback.
            if (policy == null) {
                policy = backupEntity.getBackupManager().getRetentionPolicy(backupEntity);
            }
            final SecurePathSet pathSet = mgr.getRemoteBackupPaths();
            if ((policy == null) || (pathSet == null)) {
                log.warning("shouldRun(): NO, Missing policy or secure path set...rejecting! policy=" + policy + ", pathSet=" + pathSet + ", " + backupEntity);
                throw new ArchiveMaintenanceRejectedException();
            }


            // Reduce can be resumed from a saved state after the config has turned it off; in that
            // case the state is reset to OFF and the job runs without reduce.
            if (reduceEnabled) {
                // An empty path set skips with a one-hour delay and leaves the reduce state
                // unchanged, so the work is picked up again later.
                if (pathSet.getAllPaths().isEmpty()) {
                    log.warning("shouldRun(): NO, EMPTY secure path set...skipping with delay! pathSet=" + pathSet + ", " + backupEntity);
                    backupEntity.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
                    return null;
                }
                job.enableReduce(policy, pathSet);
            } else {

                //  Disabling REDUCE drops any in-progress reduce state to OFF.

                props.setReduceState(ReduceState.OFF).store();
                log.info("shouldRun(): Reduction is disabled! Setting to OFF. " + backupEntity);
            }    



            //  Check VerifyBlocks
            final boolean verifyBlocks = (Boolean) backupEntity.getBackupManager().getConfig().verifyBlocksEnabled.getValue();
            if (!verifyBlocks) {
                log.info("shouldRun(): Block verification is disabled! " + backupEntity);
            }
            job.setVerifyBlocks(verifyBlocks);


            //  Check ChecksumBlocks
            final boolean checksumBlocks = (Boolean) backupEntity.getBackupManager().getConfig().checksumBlocksEnabled.getValue();
            if (!checksumBlocks) {
                log.info("shouldRun(): Block checksum (MD5) is disabled! " + backupEntity);
            }
            job.setChecksumBlocks(checksumBlocks);

            double scrapPercentAllowed;
            // A requested run uses a zero threshold in place of the configured percentage;
            // otherwise the whole-number percent from config is turned into a ratio against 100.0.
            if (requested) {
                // Don't rely on stats, just try and compact
                scrapPercentAllowed = 0;            
            } else {
                // Check CompactBlocks
                final int scrapPercentAsInt = (Integer) backupEntity.getBackupManager().getConfig().scrapPercentAllowed.getValue();
                scrapPercentAllowed = MathUtils.getRatio(scrapPercentAsInt, 100.0);
            }
            job.setScrapPercentAllowed(scrapPercentAllowed);
        }

        return job;
    }

    /**
     * Intervals below 86,400,000 ms (one day) are raised to one day. For example, a configured
     * 3,600,000 with the last run two days ago gives 172,800,000 > 86,400,000, so the result is
     * true. The test is strict, so exactly one day is not yet reached.
     */
    private static boolean hasIntervalBeenReached(final String type, final long interval, 
                                                  final long lastTime, final BackupEntity backupEntity) {
        // Default interval is 1 day minimal
        long i = interval;
        if (i < 86400000L) {
            i = 86400000L;
        }
        // Check Maintenance Interval
        final long now = System.currentTimeMillis();
        if ((now - lastTime) > i ) {
            log.info("shouldRun(): YES, " + type + " beyond interval" + " - now=" + date(now) + ", lastTime=" + date(lastTime) + ", interval=" + i + ", " + backupEntity);
            return true;
        }
        return false;
    }

    /**
     * Formats timestamps for log lines only, using Date.toString in the default time zone.
     */
    private static String date(final long ts) {
        return new Date(ts).toString();
    }
}
