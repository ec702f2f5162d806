/*
 * Joins a backed-up file version, via AFileVersionEvent, with the DeltaBlockStats produced while
 * sending its delta.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.save.delta.DeltaBlockStats;

/**
 * Sent when a file version has been backed up, with the block statistics of its delta.
 */
public class FileBackupDoneEvent extends AFileVersionEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serialization drops the block stats: a deserialized event returns null from
     * getDeltaStats but keeps the file version.
     */
    private final transient DeltaBlockStats deltaBlockStats;

    public FileBackupDoneEvent(IBackupEntity backupEntity, IFileVersion fileVersion, DeltaBlockStats deltaBlockStats) {
        super(backupEntity, fileVersion);
        this.deltaBlockStats = deltaBlockStats;
    }

    public DeltaBlockStats getDeltaStats() {
        return deltaBlockStats;
    }

    @Override
    public String toString() {
        // The entity is not printed; the file version and stats are enough to tell one file's
        // event from another.
        return "FileBackupDoneEvent[fileVersion=" + getFileVersion() + ", deltaBlockStats=" + deltaBlockStats + "]";
    }
}
