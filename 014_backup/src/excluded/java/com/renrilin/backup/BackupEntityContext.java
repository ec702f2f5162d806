package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupSourceIdentity;
import com.renrilin.backup.identity.IBackupTargetIdentity;

/**
 * BackupEntityContext is context to the backup entity during backup processing
 */
public class BackupEntityContext {

    /**
     * All references are fixed when the object is built. The constructor does no null checks, so
     * any of them may be null if the caller passes null.
     */
    private final TargetBackupManager backupManager;
    private final String manifestPath;
    private final IBackupSourceIdentity source;
    private final IBackupTargetIdentity target;

    public BackupEntityContext(final TargetBackupManager backupManager, final String manifestPath, final IBackupSourceIdentity source, final IBackupTargetIdentity target) {
        this.backupManager = backupManager;
        this.manifestPath = manifestPath;
        this.source = source;
        this.target = target;
    }

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public IBackupSourceIdentity getSource() {
        return source;
    }

    public IBackupTargetIdentity getTarget() {
        return target;
    }

}
