/*
 * Requests the contents of one backed up file, identified entirely by the query data it carries;
 * the answer is GetFileContentsResultMessage, which carries the same query data back.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks for the contents of a backed up file.
 */
public class GetFileContentsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 3045711492587146063L;

    private BackupQueryData backupQueryData;

    /**
     * The no-argument form leaves backupQueryData null.
     */
    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData backupQueryData) {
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
