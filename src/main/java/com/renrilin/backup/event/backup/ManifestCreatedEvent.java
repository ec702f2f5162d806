/*
 * Records the path of a newly created manifest folder for the entity that owns it.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when the folder of an entity's manifest (archive) was created.
 */
public class ManifestCreatedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The manifest folder's path as a plain String, not a File or Path.
     */
    private final String manifestPath;

    public ManifestCreatedEvent(IBackupEntity backupEntity, String manifestPath) {
        super(backupEntity);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }
}
