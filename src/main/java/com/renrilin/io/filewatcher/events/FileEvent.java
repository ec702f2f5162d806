/*
 * Path event with no stated kind; the receiver checks the disk to decide what changed.
 */
package com.renrilin.io.filewatcher.events;

/**
 * Activity at a path whose kind (created, modified, deleted) the receiver works out from the disk; e.g. a path that
 * a check finds gone from disk.
 */
public class FileEvent extends AFileChangeEvent {

    public FileEvent(String filepath, Boolean directory) {
        super(filepath, directory);
    }
}
