/*
 * A single query that callers can hold instead of the whole backup manager.
 */
package com.renrilin.backup;

/**
 * Answers whether running on battery blocks backup now (the backup selector and the scanner ask the backup manager).
 */
public interface IBatteryBlockedProxy {

    boolean isBatteryBlocked();
}
