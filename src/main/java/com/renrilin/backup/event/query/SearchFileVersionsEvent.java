/*
 * Query reply for a search: it carries one batch of matching file versions, a done flag for the
 * final batch and the IArchiveKey for their data, all set once in the constructor.
 */
package com.renrilin.backup.event.query;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * A batch of file versions found by a search, with the key for their data.
 */
public class SearchFileVersionsEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = -8703730228530665884L;

    private final SecureFileVersionSet fileVersionSet;
    private final boolean done;
    private final IArchiveKey dataKey;

    public SearchFileVersionsEvent(
        final IBackupEntity source,
        final BackupQueryData backupQueryData,
        final SecureFileVersionSet fileVersionSet,
        final boolean done,
        IArchiveKey dataKey) {
        super(source, backupQueryData);
        this.fileVersionSet = fileVersionSet;
        this.done = done;
        this.dataKey = dataKey;
    }

    public SecureFileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }

    public boolean isDone() {
        return done;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    @Override
    public String toString() {
        // dataKey is left out of this text, so logging the event shows the set and flag after the
        // inherited query text but never the key.
        return "SearchFileVersionsEvent[" + super.toString() + ", fileVersionSet=" + fileVersionSet + ", done=" + done
            + "]";
    }

}
