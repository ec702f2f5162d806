/*
 * Signals that a watched root is gone or moved, so the watches must be rebuilt; its source is the
 * watcher.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

/**
 * A watched root was moved, renamed or deleted: the watches must be set up again.
 */
public class RootChangedEvent extends Event {

    private static final long serialVersionUID = 1L;

    public RootChangedEvent(Object source) {
        super(source);
    }
}
