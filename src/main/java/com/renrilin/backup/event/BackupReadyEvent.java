/*
 * Adds nothing to its base; its class alone tells listeners the entity became ready.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.IBackupEntity;

/**
 * Sent when a backup entity becomes ready to back up.
 */
public class BackupReadyEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    public BackupReadyEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
