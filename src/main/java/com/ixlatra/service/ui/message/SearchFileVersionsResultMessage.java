package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The backed up files a SearchFileVersionsMessage found.
 */
public class SearchFileVersionsResultMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = -2983716710173510090L;

    private BackupQueryData backupQueryData;
    private FileVersionSet fileVersionSet;

    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, FileVersionSet fileVersionSet) {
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
