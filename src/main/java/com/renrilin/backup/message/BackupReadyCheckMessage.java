/*
 * Carries the client's readiness to the destination in a request that adds no fields of its own.
 * The not-ready code goes straight to ABackupReadyMessage, so this class only picks the message
 * direction and fixes its remote id.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

/**
 * The backup client asks the destination whether it is ready for backup; it carries the client's own not-ready code
 * (null when the client is ready). The destination answers with BackupReadyMessage or BackupNotReadyMessage.
 */
public final class BackupReadyCheckMessage extends ABackupReadyMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 6612054735121409328L;

    /** Required for deserialization. */
    public BackupReadyCheckMessage() {
    }

    public BackupReadyCheckMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    /**
     * Returns the static constant, so every instance reports the same id, and changing that
     * constant changes the id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
