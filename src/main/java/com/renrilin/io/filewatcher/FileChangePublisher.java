/*
 * Bridges a file-watcher driver to the event system. Each callback the driver makes becomes an
 * event object handed to a Publisher, and listeners registered by event class receive it. Nothing
 * is queued, so a slow listener holds up the driver's thread.
 */
package com.renrilin.io.filewatcher;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.io.filewatcher.events.RootChangedEvent;

/**
 * A file watcher that sends each change its driver reports as an event (FileCreatedEvent ... RootChangedEvent) to
 * the listeners registered for it, on the driver's thread.
 */
public class FileChangePublisher extends FileWatcher {

    /**
     * Each watcher has its own Publisher, so listeners registered on one watcher hear nothing from
     * another.
     */
    private final Publisher publisher = new Publisher();

    public FileChangePublisher(IFileWatcherDriver driver) {
        super(driver);
    }

    /**
     * A listener hears only the events of the class it registered for; registering for several
     * needs one call per class.
     */
    public void addListener(IListener listener, Class<? extends IEvent> eventClass) {
        publisher.addListener(listener, eventClass);
    }

    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    @Override
    public void fileCreated(String path, Boolean directory) {
        // The path and directory flag pass through unchanged; a null directory flag stays null in
        // the event.
        publisher.send(new FileCreatedEvent(path, directory));
    }

    @Override
    public void fileModified(String path, Boolean directory) {
        publisher.send(new FileModifiedEvent(path, directory));
    }

    @Override
    public void fileDeleted(String path, Boolean directory) {
        publisher.send(new FileDeletedEvent(path, directory));
    }

    @Override
    public void rootChanged() {
        // The watcher itself is the event's source, so a listener serving several watchers can
        // tell them apart.
        publisher.send(new RootChangedEvent(this));
    }

    @Override
    public void finished() {
        publisher.send(new FinishedEvent(this));
    }
}
