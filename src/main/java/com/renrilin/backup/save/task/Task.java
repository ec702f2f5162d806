package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.save.FileTodo;

/**
 * Work the backup queue's task worker does for one file todo: send a block of data, or record a saved, deleted or
 * removed file in the manifest and at the destination. The handler is the one that cut the file (null where no
 * handler is involved).
 */
public abstract class Task {

    /**
     * Null for delete and remove tasks, so callers must check before use.
     */
    private final BackupHandler backupHandler;
    private final FileTodo fileTodo;

    protected Task(BackupHandler backupHandler, FileTodo fileTodo) {
        this.backupHandler = backupHandler;
        this.fileTodo = fileTodo;
    }

    public BackupHandler getBackupHandler() {
        return backupHandler;
    }

    public FileTodo getFileTodo() {
        return fileTodo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[fileTodo=" + fileTodo + "]";
    }
}
