/*
 * Names the IBackupFile whose entry was removed from the archive, alongside its entity.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IBackupFile;

/**
 * Sent when a file that left the backup selection has been removed from the archive.
 */
public class FileRemoveDoneEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the file is not serialized: a deserialized event returns null from
     * getBackupFile.
     */
    private final transient IBackupFile backupFile;

    public FileRemoveDoneEvent(IBackupEntity backupEntity, IBackupFile backupFile) {
        super(backupEntity);
        this.backupFile = backupFile;
    }

    public IBackupFile getBackupFile() {
        return backupFile;
    }
}
