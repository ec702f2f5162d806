/*
 * Decides when a backup set's day-based verification scan is due and when it was missed.
 * isScheduledDailyScan qualifies a config: the interval must be a whole number of days, at least
 * one, and the scan time must parse. The other two public methods compare the last completed scan
 * against lastScheduledTime. They expect a config that isScheduledDailyScan accepted, since they
 * read the interval and scan time again without checks.
 */
package com.renrilin.backup;

import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.utils.Time;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

/**
 * The daily verification scan of a backup set: when the set's scan interval is a whole number of days, it scans at
 * its scan time ("HH:mm", local time) every that many days; shorter intervals scan by elapsed time instead.
 */
public class ScanTimeUtil {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    public boolean isScheduledDailyScan(BackupSetConfig config) {
        Long interval = config.scanInterval.getValue();
        // Example: 2 days (172,800,000 ms) qualifies; 36 hours fails the remainder test; a null
        // interval fails before unboxing.
        return interval != null && interval >= DAY && interval % DAY == 0 && parseScanTime(config) != null;
    }

    /**
     * Due when no scan completed since the scheduled time that ends the current interval (the latest scan time
     * reached, less the whole days of the interval past the first).
     */
    public boolean isTimeForScheduledDailyScan(long lastCompletedScanDate, BackupSetConfig config) {
        long days = config.scanInterval.getValue() / DAY;
        // Example: interval 2 days, scan time 02:00, now Wednesday 10:00. lastScheduledTime is
        // Wednesday 02:00, less one day gives Tuesday 02:00, so the scan is due if none completed
        // since then.
        return lastCompletedScanDate < lastScheduledTime(config) - (days - 1) * DAY;
    }

    /**
     * Missed when no scan completed since the scheduled time before that one: a whole interval went by (the computer
     * was off or the run window kept it out at the scan time), or no scan ever completed.
     */
    public boolean missedScheduledDailyScan(BackupSetConfig config, long lastCompletedScanDate) {
        long days = config.scanInterval.getValue() / DAY;
        // Same example: the threshold is Monday 02:00, a full interval before the latest scan
        // time; a date of 0 or less means no scan ever completed.
        return lastCompletedScanDate <= 0 || lastCompletedScanDate < lastScheduledTime(config) - days * DAY;
    }

    /**
     * @return the latest moment, not after now, at which the local clock showed the scan time
     */
    long lastScheduledTime(BackupSetConfig config) {
        ZonedDateTime now = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(Time.getNowInMillis()),
                ZoneId.systemDefault());
        // with(LocalTime) sets hour, minute, second and nano on today's date in the system zone.
        // Example: at 01:30 with scan time 02:00, today's 02:00 is still ahead, so yesterday's is
        // used.
        ZonedDateTime scheduled = now.with(parseScanTime(config)).withSecond(0).withNano(0);
        if (scheduled.isAfter(now)) {
            scheduled = scheduled.minusDays(1);
        }
        return scheduled.toInstant().toEpochMilli();
    }

    private static LocalTime parseScanTime(BackupSetConfig config) {
        String scanTime = config.scanTime.getValue();
        try {
            // Four-character text such as "9:30" gets a leading zero, as LocalTime.parse needs
            // two-digit hours; text that still fails gives null, which disqualifies the set.
            return scanTime == null ? null : LocalTime.parse(scanTime.trim().length() == 4 ? "0" + scanTime.trim()
                    : scanTime.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
