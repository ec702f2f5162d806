/*
 * Query reply that delivers one batch of child file versions as a SecureFileVersionSet, with a
 * done flag marking the last batch. A next-batch FileId can be attached after construction, so
 * this event is the one query reply here with a settable field.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

/**
 * A batch of child file versions; {@link #isDone()} tells whether it is the last one.
 */
public class ChildrenFileVersionsEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = 5112857848204950956L;

    private final SecureFileVersionSet fileVersionSet;
    private final boolean done;
    /**
     * The constructor does not set this field, so it stays null until setNextBatchFileId is
     * called.
     */
    private FileId batchNextFileId;

    public ChildrenFileVersionsEvent(
        final IBackupEntity source,
        final BackupQueryData backupQueryData,
        final SecureFileVersionSet fileVersionSet,
        final boolean done) {
        super(source, backupQueryData);
        this.fileVersionSet = fileVersionSet;
        this.done = done;
    }

    public SecureFileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }

    public boolean isDone() {
        return done;
    }

    public FileId getBatchNextFileId() {
        return batchNextFileId;
    }

    public void setNextBatchFileId(FileId batchNextFileId) {
        this.batchNextFileId = batchNextFileId;
    }
}
