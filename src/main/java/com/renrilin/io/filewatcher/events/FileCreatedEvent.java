/*
 * Event for a newly created path, as reported by the driver.
 */
package com.renrilin.io.filewatcher.events;

/**
 * A watched file or directory was created.
 */
public class FileCreatedEvent extends AFileChangeEvent {

    public FileCreatedEvent(String filepath, Boolean directory) {
        super(filepath, directory);
    }
}
