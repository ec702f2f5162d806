/*
 * Base of the path-change events. getSource returns the path string, and getName returns the
 * concrete class's simple name.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.IEvent;

/**
 * A change to one path that a file watcher saw. The directory flag is null when the driver cannot tell.
 */
public abstract class AFileChangeEvent implements IEvent {

    private final String filepath;
    private final Boolean directory;

    protected AFileChangeEvent(String filepath, Boolean directory) {
        this.filepath = filepath;
        this.directory = directory;
    }

    public String getFilepath() {
        return filepath;
    }

    public Boolean getDirectory() {
        return directory;
    }

    @Override
    public Object getSource() {
        // The changed path itself is the event's source, rather than the watcher that saw it.
        return filepath;
    }

    @Override
    public String getName() {
        // The name comes from the subclass, so FileCreatedEvent reports "FileCreatedEvent".
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getName() + "[filepath=" + filepath + ", directory=" + directory + "]";
    }
}
