/*
 * Records a file's deletion as a new file version built from the backup file and its last version.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

/**
 * Records that a file was deleted: a new version of it, its last version marked deleted.
 */
public class DeleteTask extends FileVersionTask {

    public DeleteTask(FileTodo fileTodo) {
        super(null, fileTodo, new FileVersion(fileTodo.getBackupFile(), fileTodo.getLastVersion()));
    }
}
