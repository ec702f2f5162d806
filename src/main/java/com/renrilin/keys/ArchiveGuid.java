package com.renrilin.keys;

import java.io.Serializable;

/**
 * Typed key: the guid of a backup archive, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class ArchiveGuid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long value;

    private ArchiveGuid(long value) {
        this.value = value;
    }

    public static ArchiveGuid of(long value) {
        return new ArchiveGuid(value);
    }

    public long asPrimitive() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArchiveGuid && ((ArchiveGuid) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
