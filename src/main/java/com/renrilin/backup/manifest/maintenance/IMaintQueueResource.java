/*
 * Supplies a maintenance queue with its dependencies and report points. These are the backup
 * manager, worker count, a server lookup by system and archive id, and flags for a user-requested
 * run. It also has callbacks for completed or skipped jobs and a hook that runs a target
 * maintenance job.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupManager;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.manifest.target.TargetMaintenanceJob;

public interface IMaintQueueResource {
    BackupManager getBackupManager();

    int getNumberOfJobWorkers();

    IBackupServer getBackupServer(long systemId, long archiveId);

    void setUserRequested(boolean isUserRequested, long archiveId, long targetId, boolean validate, boolean shouldCoalesceVersions, boolean validationForBackupArchiveVerify);

    void completedMaintenanceJob(IBackupServer backupServer);

    void skippedMaintenanceJob(IBackupServer backupServer, long msBeforeRetry);

    boolean runJob(TargetMaintenanceJob maintenanceJob);
}
