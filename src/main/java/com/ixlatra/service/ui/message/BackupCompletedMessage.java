package com.ixlatra.service.ui.message;

/**
 * Broadcast to the desktop when a backup between a source and a target completes; target tells whether
 * this computer is the target of it.
 */
public class BackupCompletedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 9162589555545730020L;

    private long sourceId;
    private long targetId;
    private boolean target;

    public BackupCompletedMessage() {
    }

    public BackupCompletedMessage(long sourceId, long targetId, boolean target) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.target = target;
    }

    public long getSourceId() {
        return this.sourceId;
    }

    public long getTargetId() {
        return this.targetId;
    }

    public boolean isTarget() {
        return this.target;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ sourceId=" + this.sourceId + ", targetId=" + this.targetId
                + ", target=" + this.target + " ]";
    }
}
