/*
 * A peer message with a single target guid and no fromObject; the empty constructor leaves
 * targetGuid at 0.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * Tells the authority that this computer is connected to one of its backup targets (the target's guid).
 */
public class CPCBackupLastConnectedMessage extends PeerMessage implements ICPCMessage {

    private static final long serialVersionUID = -5321870624421139761L;

    /**
     * A primitive long, so it cannot be null; only the constructor sets it.
     */
    private long targetGuid;

    public CPCBackupLastConnectedMessage() {
    }

    public CPCBackupLastConnectedMessage(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public long getTargetGuid() {
        return this.targetGuid;
    }

    /**
     * The remote id is the class's serialVersionUID.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[targetGuid=" + this.targetGuid + "]";
    }
}
