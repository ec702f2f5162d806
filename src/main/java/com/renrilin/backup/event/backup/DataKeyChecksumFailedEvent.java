/*
 * Reports a failed data key checksum comparison, with only the manifest path added to the entity.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent by a destination when the data key checksum a source synced does not match the archive's.
 */
public class DataKeyChecksumFailedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The path of the archive's manifest whose key checksum did not match, kept as a plain String.
     */
    private final String manifestPath;

    public DataKeyChecksumFailedEvent(IBackupEntity backupEntity, String manifestPath) {
        super(backupEntity);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }
}
