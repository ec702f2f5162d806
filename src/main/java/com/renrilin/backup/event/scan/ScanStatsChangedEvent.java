/*
 * Sends a fresh ScanStats snapshot for one backup set, keyed by the set's id, which is also the
 * event's source.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.path.ScanStats;

/**
 * Sent when a backup set's scan statistics changed (after a scan or a check of watched files).
 */
public class ScanStatsChangedEvent implements IBackupEvent {

    private static final long serialVersionUID = 1L;

    private final Long backupSetId;
    /**
     * Held by reference as given; the event makes no copy of the stats.
     */
    private final ScanStats scanStats;

    public ScanStatsChangedEvent(Long backupSetId, ScanStats scanStats) {
        this.backupSetId = backupSetId;
        this.scanStats = scanStats;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    @Override
    public Object getSource() {
        return backupSetId;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        // The stats are left out of the log line; only the backup set id is printed.
        return "ScanStatsChangedEvent[backupSetId=" + backupSetId + "]";
    }
}
