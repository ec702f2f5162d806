/*
 * Millisecond lengths of retention ranges; 8 + 82 days make 90, and 90 + 275 make 365.
 */
package com.renrilin.backup.retention;

/**
 * Lengths of the retention ranges, in milliseconds.
 */
public final class Constants {

    /**
     * The 24L makes every product a long, so 365 days, which is 31,536,000,000 ms, does not
     * overflow int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static final long DAYS_7_MS = 7 * DAY_MS;

    public static final long DAYS_8_MS = 8 * DAY_MS;

    public static final long DAYS_82_MS = 82 * DAY_MS;

    public static final long DAYS_275_MS = 275 * DAY_MS;

    public static final long DAYS_365_MS = 365 * DAY_MS;

    private Constants() {
    }
}
