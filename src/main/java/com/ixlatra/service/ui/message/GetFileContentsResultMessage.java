/*
 * Returns a backed up file's contents with the query data that asked for them, held by the
 * ABackupQueryMessage base, so the requester can match the answer to its GetFileContentsMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The contents of a backed up file, for a GetFileContentsMessage.
 */
public class GetFileContentsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = -6994537413493686487L;

    private FileContents fileContents;

    public GetFileContentsResultMessage() {
    }

    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents fileContents) {
        super(backupQueryData);
        this.fileContents = fileContents;
    }

    public FileContents getFileContents() {
        return this.fileContents;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // fileContents goes into the text through its own toString.
        return super.toString() + "[ fileContents=" + this.fileContents + " ]";
    }
}
