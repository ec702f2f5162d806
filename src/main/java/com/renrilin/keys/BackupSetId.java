/*
 * Backup set key with a shared default of 1 and factories for plain and nullable longs; each
 * factory call makes a new instance.
 */
package com.renrilin.keys;

import java.util.Optional;

/**
 * Typed key: the id of a backup set, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class BackupSetId extends ALongKey {

    private static final long serialVersionUID = 1L;

    /** The id of the default backup set. */
    public static final BackupSetId DEFAULT_ID = new BackupSetId(1);

    private BackupSetId(long value) {
        super(value);
    }

    public static BackupSetId of(long value) {
        return new BackupSetId(value);
    }

    /**
     * @return the key of the value, or empty for null
     */
    public static Optional<BackupSetId> ofNullable(Long value) {
        // A null Long gives empty instead of being unboxed, which would throw
        // NullPointerException; any non-null value, even 0, gives a key.
        return value == null ? Optional.<BackupSetId>empty() : Optional.of(new BackupSetId(value));
    }
}
