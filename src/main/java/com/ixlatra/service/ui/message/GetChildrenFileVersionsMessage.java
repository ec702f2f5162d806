/*
 * Requests the file versions of a backed up folder's children, giving the query data that names
 * the folder and the key needed to read the data.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Asks for the versions of the children of a backed up folder.
 */
public class GetChildrenFileVersionsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 35737093993586755L;

    private BackupQueryData backupQueryData;
    private String dataKey;

    public GetChildrenFileVersionsMessage() {
    }

    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData, String dataKey) {
        this.backupQueryData = backupQueryData;
        this.dataKey = dataKey;
    }

    public BackupQueryData getBackupQueryData() {
        return this.backupQueryData;
    }

    /**
     * Returns the dataKey field under the getDataPassword name.
     */
    public String getDataPassword() {
        return this.dataKey;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints "****" in place of a non-null key, so this text never shows the key itself; a
        // null key prints as null.
        return super.toString() + "[ backupQueryData=" + this.backupQueryData + ", dataKey=" + (this.dataKey == null ? null : "****") + " ]";
    }
}
