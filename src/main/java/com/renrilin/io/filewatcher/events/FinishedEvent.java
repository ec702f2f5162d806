/*
 * Signals that the watcher's driver has stopped; its source is the watcher.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

/**
 * The file watcher's driver stopped; no more changes come.
 */
public class FinishedEvent extends Event {

    private static final long serialVersionUID = 1L;

    public FinishedEvent(Object source) {
        super(source);
    }
}
