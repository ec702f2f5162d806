package com.renrilin.keys;

import java.io.Serializable;

/**
 * Typed key: the guid of a computer, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class ComputerGuid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long value;

    private ComputerGuid(long value) {
        this.value = value;
    }

    public static ComputerGuid of(long value) {
        return new ComputerGuid(value);
    }

    public long asPrimitive() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComputerGuid && ((ComputerGuid) o).value == value;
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
