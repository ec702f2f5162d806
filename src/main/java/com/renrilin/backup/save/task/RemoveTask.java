/*
 * Removes a file that is no longer selected from the archive, with no handler.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.save.FileTodo;

/**
 * Removes a file that is no longer selected (excluded) from the archive.
 */
public class RemoveTask extends Task {

    public RemoveTask(FileTodo fileTodo) {
        // No handler cuts a removed file, so it is null.
        super(null, fileTodo);
    }
}
