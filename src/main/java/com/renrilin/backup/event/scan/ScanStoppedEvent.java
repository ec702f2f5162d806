/*
 * Closes one backup set's scan with a flag for whether it ran to the end and the ScanStats it
 * reached; the id is also the source.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.path.ScanStats;

/**
 * Sent when a backup set's scan ends: completed, or stopped before the end.
 */
public class ScanStoppedEvent implements IBackupEvent {

    private static final long serialVersionUID = 1L;

    private final Long backupSetId;
    /**
     * False when the scan was stopped before the end; its stats then cover only the part scanned.
     */
    private final boolean completed;
    private final ScanStats scanStats;

    public ScanStoppedEvent(Long backupSetId, boolean completed, ScanStats scanStats) {
        this.backupSetId = backupSetId;
        this.completed = completed;
        this.scanStats = scanStats;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public boolean isCompleted() {
        return completed;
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
        // The stats are not printed; the id and the completed flag are enough to follow scans in
        // the log.
        return "ScanStoppedEvent[backupSetId=" + backupSetId + ", completed=" + completed + "]";
    }
}
