/*
 * Declares the two things every event exposes: a display name and the object it concerns.
 */
package com.renrilin.event;

/**
 * Something that happened, sent through a {@link Publisher} to the listeners of its class.
 */
public interface IEvent {

    String getName();

    /**
     * @return the object the event is about or comes from
     */
    Object getSource();
}
