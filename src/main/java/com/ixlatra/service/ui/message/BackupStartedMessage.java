/*
 * Adds no fields: sourceId, targetId and the target flag go straight to ASourceTargetMessage, and
 * only the serialVersionUID that getRemoteId returns tells it from the completed and stopped
 * messages.
 */
package com.ixlatra.service.ui.message;

/**
 * Broadcast to the desktop when a backup between a source and a target starts; target tells whether
 * this computer is the target of it.
 */
public class BackupStartedMessage extends ASourceTargetMessage {

    private static final long serialVersionUID = -5513030004677510489L;

    public BackupStartedMessage() {
    }

    public BackupStartedMessage(long sourceId, long targetId, boolean target) {
        super(sourceId, targetId, target);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
