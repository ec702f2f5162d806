package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupData;

/**
 * Sends one block of backup data to the destination, which saves it in the archive.
 */
public final class SaveBackupDataMessage extends ABackupDataMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 5729098908268588760L;

    /** Required for deserialization. */
    public SaveBackupDataMessage() {
    }

    public SaveBackupDataMessage(BackupData backupData) {
        super(backupData);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
