/*
 * Query reply that pairs the query data with the VersionSet produced for it; both are set only in
 * the constructor and held in final fields.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class AllVersionsEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = 1312777997707690527L;

    private final VersionSet versionSet;

    public AllVersionsEvent(final IBackupEntity source, final BackupQueryData backupQueryData,
        final VersionSet versionSet) {
        super(source, backupQueryData);
        this.versionSet = versionSet;
    }

    public VersionSet getVersionSet() {
        return versionSet;
    }

}
