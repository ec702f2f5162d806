package com.ixlatra.service.ui.message;

/**
 * Broadcast to the desktop when a restore between a source and a target starts; target tells whether
 * this computer is the target (the archive holder) of it.
 */
public class RestoreStartedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = -6185306861341424700L;

    private long sourceId;
    private long targetId;
    private boolean target;

    public RestoreStartedMessage() {
    }

    public RestoreStartedMessage(long sourceId, long targetId, boolean target) {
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
