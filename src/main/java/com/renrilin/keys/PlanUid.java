package com.renrilin.keys;

import java.io.Serializable;

/**
 * Typed key: the uid of a backup plan, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class PlanUid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long value;

    private PlanUid(long value) {
        this.value = value;
    }

    public static PlanUid of(long value) {
        return new PlanUid(value);
    }

    public long asPrimitive() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanUid && ((PlanUid) o).value == value;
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
