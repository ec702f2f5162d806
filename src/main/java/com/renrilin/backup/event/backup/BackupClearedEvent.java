/*
 * A marker event with no data beyond the entity inherited from ABackupEntityEvent; a listener
 * tells it apart by its class alone.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when a destination cleared the archive of a source at the source's request.
 */
public class BackupClearedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    public BackupClearedEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
