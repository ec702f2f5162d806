/*
 * Uses the same ArchiveMaintenanceStats type as ArchiveMaintenanceEvent, so a listener tells cache
 * maintenance from archive maintenance only by the event's class.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * Reports the progress of maintenance of a client's local cache of its archive.
 */
public class CacheMaintenanceEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    private final ArchiveMaintenanceStats stats;

    public CacheMaintenanceEvent(IBackupEntity backupEntity, ArchiveMaintenanceStats stats) {
        super(backupEntity);
        this.stats = stats;
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

    @Override
    public String toString() {
        // Prints the entity and the stats; the class name in front is what marks the line as cache
        // maintenance.
        return "CacheMaintenanceEvent[backupEntity=" + getBackupEntity() + ", stats=" + stats + "]";
    }
}
