/*
 * Adds a file version to a task, for the save and delete tasks to record.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

/**
 * A task that records a new version of a file (saved or deleted).
 */
public abstract class FileVersionTask extends Task {

    /**
     * Final and set once, so the version a task records cannot change after the task is made.
     */
    private final FileVersion fileVersion;

    protected FileVersionTask(BackupHandler backupHandler, FileTodo fileTodo, FileVersion fileVersion) {
        super(backupHandler, fileTodo);
        this.fileVersion = fileVersion;
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }

    @Override
    public String toString() {
        // Uses the subclass name, so a SaveTask and a DeleteTask print apart.
        return getClass().getSimpleName() + "[fileVersion=" + fileVersion + ", fileTodo=" + getFileTodo() + "]";
    }
}
