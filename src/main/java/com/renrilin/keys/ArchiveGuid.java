/*
 * Archive key reachable only through of(), which makes a new instance on each call, so compare
 * keys with equals, not ==.
 */
package com.renrilin.keys;

/**
 * Typed key: the guid of a backup archive, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class ArchiveGuid extends ALongKey {

    private static final long serialVersionUID = 1L;

    private ArchiveGuid(long value) {
        super(value);
    }

    public static ArchiveGuid of(long value) {
        return new ArchiveGuid(value);
    }
}
