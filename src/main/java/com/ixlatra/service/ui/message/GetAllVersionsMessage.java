/*
 * Wraps one BackupQueryData that describes the file whose versions are wanted; it is set only by
 * the constructor, is null after the no-argument form, and toString appends it to the base text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks for all the versions of a backed up file.
 */
public class GetAllVersionsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 7801187729734769813L;

    private BackupQueryData backupQueryData;

    public GetAllVersionsMessage() {
    }

    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return this.backupQueryData;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ backupQueryData=" + this.backupQueryData + " ]";
    }
}
