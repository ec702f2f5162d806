package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when the todo list of one backup set failed (its file could not be read or written): that backup set is
 * scanned again.
 */
public class ErrorRescanEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; only the constructor sets it and nothing here checks it.
     */
    private final Long backupSetId;

    public ErrorRescanEvent(IBackupEntity backupEntity, Long backupSetId) {
        super(backupEntity);
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public String toString() {
        return "ErrorRescanEvent[backupEntity=" + getBackupEntity() + ", backupSetId=" + backupSetId + "]";
    }
}
