/*
 * Adds no fields: sourceId, targetId and the target flag pass to ASourceTargetMessage, and only
 * the serialVersionUID from getRemoteId tells it from the started and completed messages.
 */
package com.ixlatra.service.ui.message;

/**
 * Broadcast to the desktop when a backup between a source and a target stops; target tells whether this computer is
 * the target of it.
 */
public class BackupStoppedMessage extends ASourceTargetMessage {

    private static final long serialVersionUID = 3351807727010385471L;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(long sourceId, long targetId, boolean target) {
        super(sourceId, targetId, target);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
