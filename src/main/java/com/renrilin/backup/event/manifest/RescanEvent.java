/*
 * Asks for the backup sets tied to the entity's destination to be scanned again, optionally after
 * a delay in milliseconds.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when the backup sets that back up to an entity's destination must be scanned again, after an optional delay.
 */
public class RescanEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    private final long delayMs;

    public RescanEvent(IBackupEntity backupEntity) {
        // The one-argument form sets a delay of 0 ms.
        this(backupEntity, 0L);
    }

    public RescanEvent(IBackupEntity backupEntity, long delayMs) {
        super(backupEntity);
        this.delayMs = delayMs;
    }

    /** The guid of the destination whose backup sets are scanned. */
    public long getTargetGuid() {
        // Read from the entity on every call, not stored, so it follows the entity's current
        // target id.
        return getBackupEntity().getTargetId();
    }

    public long getDelayMs() {
        return delayMs;
    }
}
