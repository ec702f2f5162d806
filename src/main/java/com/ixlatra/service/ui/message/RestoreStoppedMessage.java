package com.ixlatra.service.ui.message;

import java.io.Serializable;

/**
 * Broadcast to the desktop when a restore stops, with the restore's stats (a RestoreStats) and its job
 * (a RestoreJob). Both are typed as Serializable until the restore model classes are in the build.
 */
public class RestoreStoppedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 1683601059729855179L;

    private long sourceId;
    private long targetId;
    private Serializable restoreStats;
    private Serializable job;

    public RestoreStoppedMessage() {
    }

    public RestoreStoppedMessage(long sourceId, long targetId, Serializable restoreStats, Serializable job) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.restoreStats = restoreStats;
        this.job = job;
    }

    public Serializable getRestoreStats() {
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
