package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

/**
 * Carries no fields; the message type alone makes the receiver call maintainArchive on the source.
 */
public final class MaintainArchiveMessage extends ABackupMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = 2195643505465632253L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
