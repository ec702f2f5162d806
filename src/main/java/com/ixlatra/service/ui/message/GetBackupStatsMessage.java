/*
 * Requests backup statistics for one target, sent by a UI client to the service; a targetId of 0
 * asks for all targets.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the backup stats of a target (0: all).
 */
public class GetBackupStatsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 2183479434001186316L;

    private long targetId;

    /**
     * The no-argument form leaves targetId at 0, which by the class's rule means all targets.
     */
    public GetBackupStatsMessage() {
    }

    public GetBackupStatsMessage(long targetId) {
        this.targetId = targetId;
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
        return super.toString() + "[ targetId=" + this.targetId + " ]";
    }
}
