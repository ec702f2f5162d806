/*
 * Adds one file version to an entity event and extends toString with it; the version, like the
 * entity, is transient.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.IFileVersion;

/**
 * Base of the events about one file version of an entity (backed up, restored, failed).
 */
public abstract class AFileVersionEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * transient, so a deserialized event has a null file version.
     */
    private final transient IFileVersion fileVersion;

    public AFileVersionEvent(IBackupEntity backupEntity, IFileVersion fileVersion) {
        super(backupEntity);
        this.fileVersion = fileVersion;
    }

    public IFileVersion getFileVersion() {
        return fileVersion;
    }

    @Override
    public String toString() {
        return getName() + "[backupEntity=" + getBackupEntity() + ", fileVersion=" + fileVersion + "]";
    }
}
