/*
 * Carries the result of a data key change at a destination: whether the key matched and the path
 * of the manifest concerned.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent by a destination when a source changed its data key: match tells whether the new key is the archive's (else
 * the archive was deleted).
 */
public class DataKeyChangedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * True when the new key is the archive's own; false means the archive under manifestPath is
     * gone.
     */
    private final boolean match;
    private final String manifestPath;

    public DataKeyChangedEvent(IBackupEntity backupEntity, boolean match, String manifestPath) {
        super(backupEntity);
        this.match = match;
        this.manifestPath = manifestPath;
    }

    public boolean isMatch() {
        return match;
    }

    public String getManifestPath() {
        return manifestPath;
    }
}
