/*
 * The backed up files found by a SearchFileVersionsMessage, built on
 * ASecureFileVersionsResultMessage with the query data and a SecureFileVersionSet. A search can
 * answer in several batches, and done tells the receiver whether this one is the last.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The backed up files a SearchFileVersionsMessage found.
 */
public class SearchFileVersionsResultMessage extends ASecureFileVersionsResultMessage {

    private static final long serialVersionUID = -2983716710173510090L;

    /**
     * Starts true, so a result that is never marked with setDone(false) counts as the final batch.
     */
    private boolean done = true;

    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet) {
        super(backupQueryData, fileVersionSet);
    }

    /**
     * False while more results follow (the search stopped at its batch size).
     */
    public boolean isDone() {
        return this.done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
