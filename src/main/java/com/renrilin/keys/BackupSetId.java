package com.renrilin.keys;

import java.io.Serializable;
import java.util.Optional;

/**
 * Typed key: the id of a backup set, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class BackupSetId implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The id of the default backup set. */
    public static final BackupSetId DEFAULT_ID = new BackupSetId(1);

    private final long value;

    private BackupSetId(long value) {
        this.value = value;
    }

    public static BackupSetId of(long value) {
        return new BackupSetId(value);
    }

    /**
     * @return the key of the value, or empty for null
     */
    public static Optional<BackupSetId> ofNullable(Long value) {
        return value == null ? Optional.<BackupSetId>empty() : Optional.of(new BackupSetId(value));
    }

    public long asPrimitive() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackupSetId && ((BackupSetId) o).value == value;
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
