/*
 * Records, at the start of a backup, the counts of files and bytes to do and an optional backup
 * set id.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when a backup starts, with the work it starts with: files and bytes to do and, on a client, the backup set.
 */
public class BackupStartedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Files are counted in an int while bytes need a long.
     */
    private final int numFilesTodo;
    private final long numBytesTodo;
    private final Long backupSetId;

    public BackupStartedEvent(IBackupEntity backupEntity, int numFilesTodo, long numBytesTodo) {
        // The three-argument form leaves backupSetId null, for an entity that backs up without a
        // backup set.
        this(backupEntity, numFilesTodo, numBytesTodo, null);
    }

    public BackupStartedEvent(IBackupEntity backupEntity, int numFilesTodo, long numBytesTodo, Long backupSetId) {
        super(backupEntity);
        this.numFilesTodo = numFilesTodo;
        this.numBytesTodo = numBytesTodo;
        this.backupSetId = backupSetId;
    }

    @Override
    public String toString() {
        // The counts have no getters, so this string is where they show.
        return "BackupStartedEvent[backupEntity=" + getBackupEntity() + ", numFilesTodo=" + numFilesTodo
                + ", numBytesTodo=" + numBytesTodo + ", backupSetId=" + backupSetId + "]";
    }
}
