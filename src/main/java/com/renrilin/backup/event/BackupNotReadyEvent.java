/*
 * Carries the reason code next to the entity. Unlike the entity, the code is not transient.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupEntity;

/**
 * Sent when a backup entity is not ready to back up, with the reason.
 */
public class BackupNotReadyEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    private final BackupNotReadyCode notReadyCode;

    public BackupNotReadyEvent(IBackupEntity backupEntity, BackupNotReadyCode notReadyCode) {
        super(backupEntity);
        this.notReadyCode = notReadyCode;
    }

    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }

    @Override
    public String toString() {
        // Names the class literally rather than through getName, so a subclass would still print
        // "BackupNotReadyEvent".
        return "BackupNotReadyEvent[backupEntity=" + getBackupEntity() + ", notReadyCode=" + notReadyCode + "]";
    }
}
