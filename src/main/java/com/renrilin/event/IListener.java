/*
 * One callback, through which a publisher hands each event to a listener.
 */
package com.renrilin.event;

/**
 * Receives the events a {@link Publisher} sends for the classes it was added for.
 */
public interface IListener {

    void handleEvent(IEvent event);
}
