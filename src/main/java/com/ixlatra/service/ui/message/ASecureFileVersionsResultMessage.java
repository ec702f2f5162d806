/*
 * Adds an encrypted set of file versions to a backup query answer; the set is carried as it was
 * found, without decryption.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * File versions found in a backup, still encrypted (SecureFileVersionSet): the desktop decrypts them with the
 * backup's data key.
 */
public abstract class ASecureFileVersionsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the no-argument constructor was used.
     */
    private SecureFileVersionSet fileVersionSet;

    public ASecureFileVersionsResultMessage() {
    }

    public ASecureFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet) {
        super(backupQueryData);
        // The query goes to ABackupQueryMessage, so getBackupQueryData returns it as well.
        this.fileVersionSet = fileVersionSet;
    }

    public SecureFileVersionSet getFileVersionSet() {
        return this.fileVersionSet;
    }

    @Override
    public String toString() {
        // The text includes the query and then the version set.
        return super.toString() + "[ fileVersionSet=" + this.fileVersionSet + " ]";
    }
}
