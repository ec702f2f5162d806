/*
 * Returns one batch of child file versions for a folder; the ASecureFileVersionsResultMessage base
 * holds the query data and version set, and batchNextFileId links batches so a requester can page
 * through a large folder.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.io.path.FileId;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The versions of the children of a backed up folder, for a GetChildrenFileVersionsMessage.
 */
public class GetChildrenFileVersionsResultMessage extends ASecureFileVersionsResultMessage {

    private static final long serialVersionUID = 3175882660729802493L;

    /**
     * Stays null unless setBatchNextFileId is called after construction; the constructor does not
     * take it.
     */
    private FileId batchNextFileId;

    public GetChildrenFileVersionsResultMessage() {
    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet) {
        super(backupQueryData, fileVersionSet);
    }

    /**
     * Where the next batch starts; null when this is the last batch.
     */
    public FileId getBatchNextFileId() {
        return this.batchNextFileId;
    }

    public void setBatchNextFileId(FileId batchNextFileId) {
        this.batchNextFileId = batchNextFileId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
