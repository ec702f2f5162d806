/*
 * Bundles the backup manager, manifest path, and source and target identities of one entity into a
 * single object; all four are final, set once in the constructor and returned as is by the
 * getters.
 */
package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;

/**
 * BackupEntityContext is context to the backup entity during backup processing
 */
public class BackupEntityContext {

    private final BackupManager backupManager;
    private final String manifestPath;
    private final IBackupIdentity source;
    private final IBackupIdentity target;

    /**
     * Stores the arguments as given without null checks, so a null argument is returned as null by
     * its getter.
     */
    public BackupEntityContext(final BackupManager backupManager, final String manifestPath, final IBackupIdentity source, final IBackupIdentity target) {
        this.backupManager = backupManager;
        this.manifestPath = manifestPath;
        this.source = source;
        this.target = target;
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public IBackupIdentity getSource() {
        return source;
    }

    public IBackupIdentity getTarget() {
        return target;
    }

}
