/*
 * Holds one long id and gives the typed keys value equality. The runtime classes must match
 * exactly, so an ArchiveGuid and a PlanUid both holding 5 are unequal, while hashCode uses only
 * the value.
 */
package com.renrilin.keys;

import java.io.Serializable;

/**
 * Base of the typed keys: a long value wrapped so that ids of different kinds are not mixed up. Two keys are equal
 * when they are of the same kind and hold the same value.
 */
public abstract class ALongKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long value;

    protected ALongKey(long value) {
        this.value = value;
    }

    public long asPrimitive() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass rather than using instanceof keeps equality symmetric between
        // different key subclasses.
        return o != null && o.getClass() == getClass() && ((ALongKey) o).value == value;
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
