/*
 * Checks how ScanTimeUtil judges a daily scan schedule against a backup set whose scan time is one
 * hour before the current clock time. Each case passes a last-scan timestamp relative to now: half
 * an hour ago, two hours ago, 26 hours ago, or the epoch.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.config.BackupSetConfig;

import org.junit.Test;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * When a backup set with a daily scan schedule scans: due once its scan time has passed since the last completed
 * scan, forced (missed) once a whole interval went by without one.
 */
public class ScanTimeUtilTest {

    /**
     * Both constants are in milliseconds, the unit of the scan interval and of the last-scan
     * timestamps passed to ScanTimeUtil.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    private final ScanTimeUtil util = new ScanTimeUtil();

    /** A set whose scan time was an hour ago. */
    private static BackupSetConfig set(long interval) {
        BackupSetConfig config = new BackupSetConfig();
        config.scanInterval.setValue(interval);
        // The scan time is written as "HH:mm" one hour back. A last scan half an hour ago
        // therefore falls after it, and one two hours ago falls before it.
        config.scanTime.setValue(LocalTime.now().minusHours(1).format(DateTimeFormatter.ofPattern("HH:mm")));
        return config;
    }

    @Test
    public void dailyScanIsDueAfterItsTimeAndMissedAfterAWholeInterval() {
        BackupSetConfig daily = set(DAY);
        long now = System.currentTimeMillis();
        assertTrue(util.isScheduledDailyScan(daily));

        assertFalse(util.isTimeForScheduledDailyScan(now - HOUR / 2, daily));
        // The last scan came after today's scan time, so nothing is due and nothing was missed.
        assertFalse(util.missedScheduledDailyScan(daily, now - HOUR / 2));

        assertTrue(util.isTimeForScheduledDailyScan(now - 2 * HOUR, daily));
        assertFalse(util.missedScheduledDailyScan(daily, now - 2 * HOUR));

        // Both timestamps lie more than one DAY before now, so the expected answer is a missed
        // scan; 0 is the epoch.
        assertTrue(util.missedScheduledDailyScan(daily, now - 26 * HOUR));
        assertTrue(util.missedScheduledDailyScan(daily, 0));

        // every other day: a scan two hours ago is still the current interval's
        assertFalse(util.isTimeForScheduledDailyScan(now - 2 * HOUR, set(2 * DAY)));
        assertTrue(util.isTimeForScheduledDailyScan(now - 26 * HOUR, set(2 * DAY)));
    }

    @Test
    public void onlyWholeDayIntervalsWithAScanTimeAreDaily() {
        // Neither an hour nor a day plus an hour is a whole number of days, and "late" is not an
        // "HH:mm" time, so none of these counts as daily.
        assertFalse(util.isScheduledDailyScan(set(HOUR)));
        assertFalse(util.isScheduledDailyScan(set(DAY + HOUR)));
        BackupSetConfig noTime = set(DAY);
        noTime.scanTime.setValue("late");
        assertFalse(util.isScheduledDailyScan(noTime));
    }
}
