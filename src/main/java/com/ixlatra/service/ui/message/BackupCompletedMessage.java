/*
 * Adds no fields: the constructor passes sourceId, targetId and the target flag to
 * ASourceTargetMessage, and the serialVersionUID from getRemoteId sets it apart from the started
 * and stopped messages.
 */
package com.ixlatra.service.ui.message;

/**
 * Broadcast to the desktop when a backup between a source and a target completes; target tells whether
 * this computer is the target of it.
 */
public class BackupCompletedMessage extends ASourceTargetMessage {

    private static final long serialVersionUID = 9162589555545730020L;

    public BackupCompletedMessage() {
    }

    public BackupCompletedMessage(long sourceId, long targetId, boolean target) {
        super(sourceId, targetId, target);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
