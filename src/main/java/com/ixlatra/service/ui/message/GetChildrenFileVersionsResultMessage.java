package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The versions of the children of a backed up folder, for a GetChildrenFileVersionsMessage.
 */
public class GetChildrenFileVersionsResultMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 3175882660729802493L;

    private BackupQueryData backupQueryData;
    private FileVersionSet fileVersionSet;

    public GetChildrenFileVersionsResultMessage() {
    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, FileVersionSet fileVersionSet) {
        this.backupQueryData = backupQueryData;
        this.fileVersionSet = fileVersionSet;
    }

    public BackupQueryData getBackupQueryData() {
        return this.backupQueryData;
    }

    public FileVersionSet getFileVersionSet() {
        return this.fileVersionSet;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ backupQueryData=" + this.backupQueryData + ", fileVersionSet=" + this.fileVersionSet + " ]";
    }
}
