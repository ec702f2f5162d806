package com.renrilin.keys;

import java.io.Serializable;

/**
 * Typed key: the guid of a backup destination, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class DestinationGuid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long value;

    private DestinationGuid(long value) {
        this.value = value;
    }

    public static DestinationGuid of(long value) {
        return new DestinationGuid(value);
    }

    public long asPrimitive() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DestinationGuid && ((DestinationGuid) o).value == value;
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
