/*
 * Adapts a V1 ScanStats to IScanStats: getLastCompletedScanDate reads through to the wrapped
 * object on each call, so it always shows the current value, and toString wraps that object's
 * text.
 */
package com.renrilin.backup.path;

/**
 * The scan statistics of a backup set as the v3 engine reports them; for a set scanned by this (V1) engine they are
 * read from its V1 statistics.
 */
public class ScanStatsV3 implements IScanStats {

    private final ScanStats v1Stats;

    public ScanStatsV3(ScanStats v1Stats) {
        this.v1Stats = v1Stats;
    }

    @Override
    public long getLastCompletedScanDate() {
        return v1Stats.getLastCompletedScanDate();
    }

    @Override
    public String toString() {
        return "ScanStatsV3[" + v1Stats + "]";
    }
}
