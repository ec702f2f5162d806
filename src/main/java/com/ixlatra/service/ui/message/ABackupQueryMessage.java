/*
 * Base of the service messages that carry the BackupQueryData they answer; subclasses add the
 * result, and toString appends the query to the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * An answer about a backup (its source, target, the file asked for and its error code, if any): the query travels
 * with the answer so that the asker can tell its own answers from others'.
 */
public abstract class ABackupQueryMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 1L;

    private BackupQueryData backupQueryData;

    /**
     * Leaves the query null; the other constructor sets it.
     */
    public ABackupQueryMessage() {
    }

    public ABackupQueryMessage(BackupQueryData backupQueryData) {
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return this.backupQueryData;
    }

    @Override
    public String toString() {
        // Appends the query to the base message's text.
        return super.toString() + "[ backupQueryData=" + this.backupQueryData + " ]";
    }
}
