/*
 * Event for a changed path, as reported by the driver.
 */
package com.renrilin.io.filewatcher.events;

/**
 * A watched file or directory was modified.
 */
public class FileModifiedEvent extends AFileChangeEvent {

    public FileModifiedEvent(String filepath, Boolean directory) {
        super(filepath, directory);
    }
}
