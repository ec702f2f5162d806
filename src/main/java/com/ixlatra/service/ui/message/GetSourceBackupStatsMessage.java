/*
 * Requests backup statistics for one source, the source-side counterpart of GetBackupStatsMessage;
 * a sourceId of 0 asks for all.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the backup stats of a source (0: all).
 */
public class GetSourceBackupStatsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 1340683467094870112L;

    private long sourceId;

    /**
     * The no-argument form leaves sourceId at 0, meaning all sources.
     */
    public GetSourceBackupStatsMessage() {
    }

    public GetSourceBackupStatsMessage(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return this.sourceId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ sourceId=" + this.sourceId + " ]";
    }
}
