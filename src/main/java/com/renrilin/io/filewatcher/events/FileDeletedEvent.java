/*
 * Event for a removed path, as reported by the driver.
 */
package com.renrilin.io.filewatcher.events;

/**
 * A watched file or directory was deleted.
 */
public class FileDeletedEvent extends AFileChangeEvent {

    public FileDeletedEvent(String filepath, Boolean directory) {
        super(filepath, directory);
    }
}
