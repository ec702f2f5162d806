/*
 * Event raised with the source entity, the RestoreJob that stopped and its RestoreStats; both are
 * stored in final fields and returned unchanged.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

public class RestoreStoppedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1367328402042262912L;

    private final RestoreStats restoreStats;
    private final RestoreJob restoreJob;

    /**
     * Stats come before the job in the argument list; the two parameters have different types, so
     * a call that swaps them does not compile.
     */
    public RestoreStoppedEvent(final IBackupEntity source, final RestoreStats restoreStats, final RestoreJob restoreJob) {
        super(source);
        this.restoreStats = restoreStats;
        this.restoreJob = restoreJob;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

}
