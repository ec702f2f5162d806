/*
 * Extends the inherited archive maintenance resource so that getManifestManager returns the
 * manifest manager taken from the given backup client when this resource is constructed.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceResourceV1;

public class SourceMaintenanceResource extends ArchiveMaintenanceResourceV1 {
    
    private final SourceManifestManager manifestManager;
    
    public SourceMaintenanceResource(BackupClientV1 backupEntity) {
        super(backupEntity);
        this.manifestManager = backupEntity.getManifestMgr();
    }
    
    @Override
    public SourceManifestManager getManifestManager() {
        return manifestManager;
    }
}
