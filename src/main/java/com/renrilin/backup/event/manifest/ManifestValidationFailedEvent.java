/*
 * A marker event with no data beyond its entity; the failure's cause is not carried, so a listener
 * reacts by the class alone.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when a backup client's manifest could not be validated against its destination: the backup sets are
 * scanned again.
 */
public class ManifestValidationFailedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    public ManifestValidationFailedEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
