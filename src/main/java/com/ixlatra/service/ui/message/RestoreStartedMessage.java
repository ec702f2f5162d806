package com.ixlatra.service.ui.message;

/**
 * Broadcast to the desktop when a restore between a source and a target starts; target tells whether
 * this computer is the target (the archive holder) of it.
 */
public class RestoreStartedMessage extends ASourceTargetMessage {

    private static final long serialVersionUID = -6185306861341424700L;

    public RestoreStartedMessage() {
    }

    public RestoreStartedMessage(long sourceId, long targetId, boolean target) {
        super(sourceId, targetId, target);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
