/*
 * Destination key built only through of(); separate instances holding the same value compare equal
 * through ALongKey, so use equals, not ==.
 */
package com.renrilin.keys;

/**
 * Typed key: the guid of a backup destination, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class DestinationGuid extends ALongKey {

    private static final long serialVersionUID = 1L;

    private DestinationGuid(long value) {
        super(value);
    }

    public static DestinationGuid of(long value) {
        return new DestinationGuid(value);
    }
}
