/*
 * A marker event with no data beyond its entity; it closes a validation that a
 * ManifestValidationStartedEvent opened.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when a backup client has finished validating its manifest against its destination.
 */
public class ManifestValidationDoneEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    public ManifestValidationDoneEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
