/*
 * Holds the source and target ids of a backup or restore and whether this computer is the target.
 * The values are set only by the constructor, since there are no setters.
 */
package com.ixlatra.service.ui.message;

/**
 * Base of the broadcasts about a backup or restore between a source and a target; target tells whether this
 * computer is the target of it.
 */
public abstract class ASourceTargetMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids and the flag are 0 and false after the no-argument constructor.
     */
    private long sourceId;
    private long targetId;
    private boolean target;

    /**
     * Protected, so only subclasses build these messages.
     */
    protected ASourceTargetMessage() {
    }

    protected ASourceTargetMessage(long sourceId, long targetId, boolean target) {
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
    public String toString() {
        return super.toString() + "[ sourceId=" + this.sourceId + ", targetId=" + this.targetId
                + ", target=" + this.target + " ]";
    }
}
