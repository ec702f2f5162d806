/*
 * Bundles, for one restore job, the backup entity, the job itself, a file utility service and a
 * new BlockRestoreTool, so restore code can fetch them from one object. The public two-argument
 * constructor picks the utility service from the job. The test-visible three-argument constructor
 * takes any RestoreFileUtilityService, and both end in the same field assignments.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolFileUtilityService;
import com.renrilin.backup.restore.RestoreJob;
import com.google.common.annotations.VisibleForTesting;

/**
 * Holds the restore specific helpers and environment of a single restore job.
 */
public class AgentRestoreEnv {

    private final IBackupEntity backupEntity;
    private final RestoreJob restoreJob;
    private final RestoreFileUtilityService fileUtilityService;
    private final BlockRestoreTool blockRestoreTool;

    public AgentRestoreEnv(final IBackupEntity backupEntity, final RestoreJob restoreJob) {
        // Chooses RestoreToolFileUtilityService when restoreJob.isUsingRestoreTool() is true, else
        // a plain RestoreFileUtilityService; restoreJob must not be null because it is read before
        // delegating.
        this(backupEntity, restoreJob,
            restoreJob.isUsingRestoreTool()
                ? new RestoreToolFileUtilityService()
                : new RestoreFileUtilityService());
    }

    @VisibleForTesting
    public AgentRestoreEnv(
        final IBackupEntity backupEntity,
        final RestoreJob restoreJob,
        final RestoreFileUtilityService fileUtilityService) {
        // A BlockRestoreTool is created for each env even when the service is injected, so callers
        // of either constructor cannot supply their own.
        blockRestoreTool = new BlockRestoreTool();
        this.backupEntity = backupEntity;
        this.restoreJob = restoreJob;
        this.fileUtilityService = fileUtilityService;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    public IBackupEntity getBackupEntity() {
        return backupEntity;
    }

    public ARestoreFileUtilityService getRestoreFileUtilityService() {
        return fileUtilityService;
    }

    public BlockRestoreTool getBlockRestoreTool() {
        return blockRestoreTool;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("AgentRestoreEnv[");
        buffer.append("restoreJob = ").append(restoreJob);
        buffer.append("]");
        return buffer.toString();
    }

}
