/*
 * Besides the constants, it offers only a bounds-checked lookup by ordinal over a cached copy of
 * values().
 */
package com.renrilin.backup;

/**
 * Why a backup entity is not ready to back up. The ordinal travels in the older binary ready/not-ready messages
 * (fromOrdinal reads it back) and the name in the protobuf ones, so the order and the names stay fixed.
 */
public enum BackupNotReadyCode {
    NOT_AVAILABLE,
    MANIFEST_NOT_INITIALIZED,
    MANIFEST_MOVED,
    MANIFEST_MIGRATION_NEEDED,
    MANIFEST_MAINTENANCE,
    LICENSE_LIMIT_REACHED,
    CAPACITY_REDUCED,
    INVALID_BLOCK_NUMBER,
    EXCEPTION,
    DISABLED,
    PAUSED,
    BUSY;

    /**
     * values() returns a new array on each call, and caching it once spares fromOrdinal that copy.
     */
    private static final BackupNotReadyCode[] VALUES = values();

    /**
     * @return the code with this ordinal
     * @throws IllegalArgumentException when no code has it
     */
    public static BackupNotReadyCode fromOrdinal(int ordinal) {
        // Ordinal 0 gives NOT_AVAILABLE and 11 gives BUSY, while 12 or -1 throws.
        if (ordinal < 0 || ordinal >= VALUES.length) {
            throw new IllegalArgumentException("No BackupNotReadyCode with ordinal " + ordinal);
        }
        return VALUES[ordinal];
    }
}
