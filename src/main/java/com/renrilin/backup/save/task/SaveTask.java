/*
 * Records a saved file version once its blocks are queued, carrying the version data and delta
 * stats with the handler that cut the file. closeHandler lets a dropped task close that handler.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.delta.DeltaBlockStats;

/**
 * Records a saved file version (its version data: block list and checksums) once its blocks are queued.
 */
public class SaveTask extends FileVersionTask {

    private final VersionData versionData;
    /**
     * Kept for the task that records this version; this class does not read it.
     */
    private final DeltaBlockStats deltaStats;

    public SaveTask(BackupHandler backupHandler, FileTodo fileTodo, FileVersion fileVersion, VersionData versionData,
            DeltaBlockStats deltaStats) {
        super(backupHandler, fileTodo, fileVersion);
        this.versionData = versionData;
        this.deltaStats = deltaStats;
    }

    public VersionData getVersionData() {
        return versionData;
    }

    public DeltaBlockStats getDeltaStats() {
        return deltaStats;
    }

    /**
     * Closes the handler of a task that is dropped before it ran.
     */
    public void closeHandler() {
        // The handler may be null because Task accepts null; checking first avoids a
        // NullPointerException.
        if (getBackupHandler() != null) {
            getBackupHandler().close();
        }
    }
}
