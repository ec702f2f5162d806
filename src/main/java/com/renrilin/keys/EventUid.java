/*
 * Event key built only through of(); keys with the same value are equal but not identical.
 */
package com.renrilin.keys;

/**
 * Typed key: the uid of one plan event.
 */
public final class EventUid extends ALongKey {

    private static final long serialVersionUID = 1L;

    private EventUid(long value) {
        super(value);
    }

    public static EventUid of(long value) {
        return new EventUid(value);
    }
}
