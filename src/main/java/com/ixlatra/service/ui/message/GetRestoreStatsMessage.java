/*
 * Requests restore statistics for one pair of source and target, both given by id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the restore stats of a source and target.
 */
public class GetRestoreStatsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -4958370811416835564L;

    private long sourceId;
    private long targetId;

    /**
     * The no-argument form leaves both ids at 0.
     */
    public GetRestoreStatsMessage() {
    }

    /**
     * The order is source then target; both are longs, so swapping them at a call site compiles
     * without complaint.
     */
    public GetRestoreStatsMessage(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public long getSourceId() {
        return this.sourceId;
    }

    public long getTargetId() {
        return this.targetId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ sourceId=" + this.sourceId + ", targetId=" + this.targetId + " ]";
    }
}
