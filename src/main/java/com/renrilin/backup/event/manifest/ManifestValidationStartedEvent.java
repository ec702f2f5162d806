/*
 * A marker event with no data beyond its entity; a later Done or Failed event for the same entity
 * ends the validation.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when a backup client starts validating its manifest against its destination.
 */
public class ManifestValidationStartedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    public ManifestValidationStartedEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
