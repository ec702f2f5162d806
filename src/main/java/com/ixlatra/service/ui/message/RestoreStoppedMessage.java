package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * Broadcast to the desktop when a restore stops, with the restore's stats and its job.
 */
public class RestoreStoppedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 1683601059729855179L;

    private long sourceId;
    private long targetId;
    private RestoreStats restoreStats;
    private RestoreJob job;

    public RestoreStoppedMessage() {
    }

    public RestoreStoppedMessage(long sourceId, long targetId, RestoreStats restoreStats, RestoreJob job) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.restoreStats = restoreStats;
        this.job = job;
    }

    public RestoreStats getRestoreStats() {
        return this.restoreStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ sourceId=" + this.sourceId + ", targetId=" + this.targetId
                + ", restoreStats=" + this.restoreStats + ", job=" + this.job + " ]";
    }
}
