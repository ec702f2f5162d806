/*
 * A marker event with no data beyond its entity; a listener learns of the change by the class and
 * reads the new stats from the entity itself.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when the backup stats of an entity have changed.
 */
public class BackupStatsChangedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    public BackupStatsChangedEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
