/*
 * Carries an ArchiveMaintenanceStats snapshot for an entity; a listener can follow maintenance by
 * reading one snapshot per event.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * Reports the progress of archive maintenance on an entity.
 */
public class ArchiveMaintenanceEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    private final ArchiveMaintenanceStats stats;

    public ArchiveMaintenanceEvent(IBackupEntity backupEntity, ArchiveMaintenanceStats stats) {
        super(backupEntity);
        this.stats = stats;
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

    @Override
    public String toString() {
        // Prints the stats through their own toString, so the log line is only as detailed as
        // ArchiveMaintenanceStats makes it.
        return "ArchiveMaintenanceEvent[backupEntity=" + getBackupEntity() + ", stats=" + stats + "]";
    }
}
