/*
 * Holds the outcome of a stopped backup: a BackupStopCode, an optional backup set id and the files
 * to retry.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Sent when a backup stops, with the reason; a client adds its backup set and the files it will retry.
 */
public class BackupStoppedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    private final BackupStopCode stopReasonCode;
    private final Long backupSetId;
    /**
     * Transient, so the retry files are not serialized: a deserialized event returns null from
     * getRetries, while the stop code and backup set id survive.
     */
    private final transient Collection<File> retries;

    public BackupStoppedEvent(IBackupEntity backupEntity, BackupStopCode stopReasonCode) {
        // The short form passes a null backup set id and an empty list, so getRetries never
        // returns null on an event built this way.
        this(backupEntity, stopReasonCode, null, Collections.<File>emptyList());
    }

    public BackupStoppedEvent(IBackupEntity backupEntity, BackupStopCode stopReasonCode, Long backupSetId,
            Collection<File> retries) {
        super(backupEntity);
        this.stopReasonCode = stopReasonCode;
        this.backupSetId = backupSetId;
        this.retries = retries;
    }

    public BackupStopCode getStopReasonCode() {
        return stopReasonCode;
    }

    /**
     * @return true when the backup ran to its end (stop code NONE)
     */
    public boolean isCompleted() {
        // A null stop code counts as not completed instead of throwing; otherwise the answer is
        // delegated to the code's isComplete.
        return stopReasonCode != null && stopReasonCode.isComplete();
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public Collection<File> getRetries() {
        return retries;
    }

    @Override
    public String toString() {
        // The retry files are left out, so a long retry list never floods the log.
        return "BackupStoppedEvent[backupEntity=" + getBackupEntity() + ", stopReasonCode=" + stopReasonCode
                + ", backupSetId=" + backupSetId + "]";
    }
}
