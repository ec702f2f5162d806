/*
 * One event type covers both directions of the change; the flag tells which.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when an entity starts or stops being used for backup.
 */
public class UsingForBackupEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * True when the entity has started being used for backup, false when it has stopped.
     */
    private final boolean using;

    public UsingForBackupEvent(IBackupEntity backupEntity, boolean using) {
        super(backupEntity);
        this.using = using;
    }

    public boolean isUsing() {
        return using;
    }
}
