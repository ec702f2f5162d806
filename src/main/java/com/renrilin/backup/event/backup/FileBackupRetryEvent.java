/*
 * Names the BackupFile that was put back for a later attempt, alongside its entity.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.BackupFile;

/**
 * Sent when a file could not be backed up now and waits in the retry set for the next attempt.
 */
public class FileBackupRetryEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Not transient, unlike the file fields of the other file events, so the BackupFile is written
     * when the event is serialized.
     */
    private final BackupFile backupFile;

    public FileBackupRetryEvent(IBackupEntity backupEntity, BackupFile backupFile) {
        super(backupEntity);
        this.backupFile = backupFile;
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public String toString() {
        // Only the backup file is printed, not the entity.
        return "FileBackupRetryEvent[backupFile=" + backupFile + "]";
    }
}
