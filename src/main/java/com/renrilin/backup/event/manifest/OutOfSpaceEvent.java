/*
 * Carries the OutOfSpaceStats a destination measured when the entity's archive ran out of room.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/**
 * Sent when a destination is out of space for an entity's archive.
 */
public class OutOfSpaceEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    private final OutOfSpaceStats outOfSpaceStats;

    public OutOfSpaceEvent(IBackupEntity backupEntity, OutOfSpaceStats outOfSpaceStats) {
        super(backupEntity);
        this.outOfSpaceStats = outOfSpaceStats;
    }

    public OutOfSpaceStats getOutOfSpaceStats() {
        return outOfSpaceStats;
    }

    @Override
    public String toString() {
        // Prints the entity and the stats, both through their own toString.
        return "OutOfSpaceEvent[backupEntity=" + getBackupEntity() + ", outOfSpaceStats=" + outOfSpaceStats + "]";
    }
}
