/*
 * Lets the maintenance queue reach the backup manager for the worker count and the backup server
 * of a source and target pair, and records user requests to run or cancel maintenance. A request
 * marks the archive's reduce state QUEUED and resets the server's last should-run timestamp; a
 * cancel turns QUEUED back to OFF and either delays the run while a reduce is in progress or
 * clears a required-maintenance flag and reports the backup ready. The user-requested flag is
 * stored only when the cancel was not delayed. Each call then hands the server fresh maintenance
 * stats that hold the resulting reduce state. Completion, skip and run callbacks only log or
 * delegate to the job.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.maintenance.IMaintQueueResource;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.Date;

public class MaintQueueResource implements IMaintQueueResource {
    private static final Logger log = LoggerFactory.getLogger(MaintQueueResource.class);

    private final BackupManager backupManager;

    public MaintQueueResource(BackupManager backupManager) {
        this.backupManager = backupManager;
    }

    @Override
    public BackupManager getBackupManager() {
        return backupManager;
    }

    @Override
    public int getNumberOfJobWorkers() {
        // Read from config on each call, so a changed setting applies the next time the queue
        // asks.
        return backupManager.getConfig().numMaintenanceWorkers.getValue();
    }

    @Override
    public IBackupServer getBackupServer(long sourceGuid, long targetGuid) {
        return backupManager.getBackupServer(sourceGuid, targetGuid);
    }

    @Override
    public void setUserRequested(boolean userQueue, long sourceGuid, long targetGuid, boolean userRequested, boolean priority, boolean required) {
        boolean ok = true;

        // Nothing happens unless the call comes from the user queue, and a pair with no backup
        // server is skipped.
        if (userQueue) {
            try {
                IBackupServer source = getBackupServer(sourceGuid, targetGuid);
                if (source != null) {
                    ITargetArchiveProperties props = source.getServerProperties();
                    boolean previous = props.isUserRequested();
                    if (userRequested) {
                        // The timestamp is reset to 0 only on a new request, or when the request
                        // is marked priority or required; a repeat plain request keeps the
                        // existing timestamp.
                        if (!previous || priority || required) {
                            log.info("User requested maintenance.  Clearing last should run check timestamp. " + source);
                            source.setLastShouldRunMaintenanceTimestamp(0L);
                        }

                        // An archive already reducing keeps its current reduce state instead of
                        // being set back to QUEUED.
                        if (!props.isReducing()) {
                            log.info("User requested maintenance job.  Setting reduce state to QUEUED. " + source);
                            props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                        }

                        if (required && !props.isMaintenanceRequired()) {
                            props.setMaintenanceRequired(true);
                        }
                    } else {
                        // Only a still-queued job is switched to OFF; other reduce states are left
                        // as they are.
                        if (props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED) {
                            log.info("User requested maintenance job was CANCELLED.  Setting QUEUED reduce state to OFF. " + source);
                            props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                        }

                        // still reducing, so delay the run instead of cancelling
                        if (props.isReducing()) {
                            log.info("User requested maintenance job was CANCELLED but in the middle of reduce, delaying run... reduceState=" + props.getReduceState() + ", " + source);
                            // Setting the timestamp to now pushes the next should-run check later,
                            // and ok=false keeps the stored user-requested flag unchanged.
                            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
                            ok = false;
                        } else if (props.isMaintenanceRequired()) {
                            props.setMaintenanceRequired(false).store();
                            // Clearing the required flag is stored first, then the server is told
                            // the manifest-maintenance block on backups is lifted.
                            source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
                        }
                    }

                    if (ok) {
                        props.setUserRequested(userRequested).store();
                    }

                    // build up the stats and hand them to the backup server
                    ArchiveMaintenanceStats mstats = new ArchiveMaintenanceStats(source.getSourceId(), source.getTargetId());
                    mstats.setReduceState(props.getReduceState());
                    source.setArchiveMaintenanceStats(mstats);
                }
            } catch (IOException e) {
                DebugException d = new DebugException("Problem setting user requested flag or QUEUED! " + e + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", userRequested=" + userRequested, e);
                log.warn(d.getMessage(), d);
            }
        }
    }

    @Override
    public void completedMaintenanceJob(IBackupServer entity) {
        log.trace("Completed maint job - " + entity);
    }

    @Override
    public void skippedMaintenanceJob(IBackupServer entity, long lastMaintenanceTimestamp) {
        log.info("Skipped maint job - lastMaintenanceTimestamp=" + new Date(lastMaintenanceTimestamp) + ", " + entity);
    }
    
    @Override
    public boolean runJob(TargetMaintenanceJob maintenanceJob) {
        // Running is delegated to the job, and its boolean result is passed straight back.
        return maintenanceJob.runJob();
    }
}
