/*
 * A system check that only hands off to the backup controller's restore queue at a fixed delay; it
 * keeps no state of its own.
 */
package com.ixlatra.service.backup;

import com.renrilin.watcher.ISystemCheck;

/**
 * Goes through the restore jobs every minute (BackupController.queueRestore), so that a job whose resume time has
 * come, or whose computer became available, starts.
 */
public class RestoreCheck implements ISystemCheck {

    private static final long CHECK_DELAY = 60000L;

    private final BackupController bc;

    public RestoreCheck(BackupController bc) {
        this.bc = bc;
    }

    public long getDelay() {
        return CHECK_DELAY;
    }

    public boolean performCheck() {
        bc.queueRestore();
        // Always true, whether or not a restore started.
        return true;
    }
}
