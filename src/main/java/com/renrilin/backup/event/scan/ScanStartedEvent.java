/*
 * Marks the start of one backup set's scan, identified by its id alone; the id is also the event's
 * source.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.IBackupEvent;

/**
 * Sent when a backup set starts a scan of its paths.
 */
public class ScanStartedEvent implements IBackupEvent {

    private static final long serialVersionUID = 1L;

    private final Long backupSetId;

    public ScanStartedEvent(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    @Override
    public Object getSource() {
        // The source is the backup set id, so a listener can match this start with the later stop
        // events by the same Long.
        return backupSetId;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return "ScanStartedEvent[backupSetId=" + backupSetId + "]";
    }
}
