/*
 * A marker event with no data beyond its entity; the scanner stops while the client replaces and
 * rebuilds its manifest.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent by a backup client that replaces its manifest: the scanner must stop until the manifest is rebuilt.
 */
public class StopScanEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    public StopScanEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
