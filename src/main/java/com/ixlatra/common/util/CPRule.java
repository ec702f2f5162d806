/*
 * Stateless checks and sums over backup, licence and computer objects. Each answers false or 0
 * when an input it needs is missing, instead of throwing. The ratio builds on the completed size,
 * and the schedule check parses its times of day through minuteOfDay.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;

/**
 * The product's rules on backup state.
 */
public final class CPRule {

    private CPRule() {
    }

    /**
     * How long ago a backup last completed, as the user is warned of it.
     */
    public enum BackupStatus {
        SAFE, WARNING, SEVERE
    }

    /**
     * True when a computer is disconnected because its version and ours do not fit (older or newer), which the user
     * is told of; false for the other codes (none, connected, unreachable, not authorized).
     */
    public static boolean isErrorDisconnectCode(IComputer.DisconnectedCode code) {
        return code == IComputer.DisconnectedCode.OLD_VERSION || code == IComputer.DisconnectedCode.NEW_VERSION;
    }

    /**
     * True when this computer backs up to the computer and the licence lets it: to a hosted destination (the
     * authority's or another host) with the hosted backup permission, to any other computer with the target
     * permission. Without a licence, none.
     */
    public static boolean isTarget(Computer computer, ILicense license) {
        // A computer flagged as a target never counts when it is this computer itself.
        if (computer == null || license == null || !computer.isTarget() || computer.isSelf()) {
            return false;
        }
        // Either hosted flag picks the HOSTED permission; otherwise the TARGET permission is
        // checked.
        final boolean hosted = computer.isCpc() || computer.isHost();
        return license.isAuthorized(hosted ? C42PermissionBackup.Backup.HOSTED : C42PermissionBackup.Backup.TARGET);
    }

    /**
     * True when the daily scan time ("HH:mm") falls within the backup's run window (always, or from its start time of
     * day up to its end, across midnight when the end comes first); false for a time that cannot be read.
     */
    public static boolean isScanTimeWithinBackupSchedule(RunWindow window, String scanTime) {
        // A missing window counts as always open.
        if (window == null || window.isAlways()) {
            return true;
        }
        final int start = minuteOfDay(window.getStartTimeOfDay());
        final int end = minuteOfDay(window.getEndTimeOfDay());
        final int scan = minuteOfDay(scanTime);
        // Any unreadable time, of the window or of the scan, makes the answer false.
        if (start < 0 || end < 0 || scan < 0) {
            return false;
        }
        // Equal start and end are taken as the whole day.
        if (start == end) {
            return true;
        }
        // The end minute is excluded. With 09:00-17:00, 16:59 fits and 17:00 does not. With
        // 22:00-06:00 (1320 and 360) the window wraps, so 23:30 (1410) and 05:59 (359) fit, while
        // 12:00 (720) does not.
        return start < end ? scan >= start && scan < end : scan >= start || scan < end;
    }

    /**
     * Minutes since midnight for "H:mm", or -1 when the text is null, not a number or out of
     * range: "7:30" gives 450, "9" gives 540 with the minutes taken as 0, and "24:00" gives -1;
     * parts after the second are ignored.
     */
    private static int minuteOfDay(String timeOfDay) {
        if (timeOfDay == null) {
            return -1;
        }
        final String[] hm = timeOfDay.trim().split(":");
        try {
            final int h = Integer.parseInt(hm[0]);
            final int m = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
            return h >= 0 && h < 24 && m >= 0 && m < 60 ? h * 60 + m : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A backup to a target is complete when a backup has completed and nothing is left to back up: no scan running,
     * no file left in the pair's stats and, when asked, none of the file watcher's scheduled files either (false
     * while the stats are missing).
     */
    public static boolean isBackupComplete(BackupStats stats, boolean scanning, boolean includeScheduled) {
        // A last completed timestamp of 0 or less means no backup has completed yet.
        if (stats == null || scanning || stats.getLastCompletedBackupTimestamp() <= 0) {
            return false;
        }
        long remaining = stats.getNumRemainingFilesToBackup();
        if (includeScheduled) {
            for (FileTodoStats todoStats : stats.getAllFileTodoStats()) {
                remaining += todoStats.getNumScheduledFiles();
            }
        }
        return remaining == 0;
    }

    /**
     * A transfer rate is worth showing when it is a positive number of bytes a second.
     */
    public static boolean isRateValid(double rate) {
        // NaN fails the first test and positive infinity passes it, so the infinity test is what
        // rules infinity out.
        return rate > 0 && !Double.isNaN(rate) && !Double.isInfinite(rate);
    }

    /**
     * The bytes of a backup set that are backed up: the scanned size less what is left to back up (0 while either
     * stats is missing, never below 0).
     */
    public static long getBackupCompletedSize(ScanStats scanStats, FileTodoStats todoStats) {
        if (scanStats == null || todoStats == null) {
            return 0;
        }
        // Clamped: 1000 bytes scanned with 1200 still remaining gives 0, not -200.
        return Math.max(0, scanStats.getTotalSize() - todoStats.getNumRemainingSourceBytes());
    }

    /**
     * The files of a backup set that are backed up: the scanned files less those left to back up (0 while either
     * stats is missing, never below 0).
     */
    public static long getBackupCompletedFiles(ScanStats scanStats, FileTodoStats todoStats) {
        if (scanStats == null || todoStats == null) {
            return 0;
        }
        // The same clamp as the size, by file count.
        return Math.max(0, scanStats.getTotalFiles() - todoStats.getNumRemainingFilesToBackup());
    }

    /**
     * The backed up part of a backup set's scanned size, from 0 to 1 (0 while nothing is known or selected).
     */
    public static double getBackupCompletedRatio(ScanStats scanStats, FileTodoStats todoStats) {
        if (scanStats == null || scanStats.getTotalSize() <= 0) {
            return 0;
        }
        return (double) getBackupCompletedSize(scanStats, todoStats) / scanStats.getTotalSize();
    }

    /**
     * The files of a backup set left to back up, with the watcher's scheduled files when asked (0 while either
     * stats is missing).
     */
    public static long getRemainingFilesToBackup(ScanStats scanStats, FileTodoStats todoStats,
            boolean includeScheduled) {
        if (scanStats == null || todoStats == null) {
            return 0;
        }
        // Unlike the completed helpers, this sum is not clamped; includeScheduled adds this set's
        // own scheduled files only.
        return todoStats.getNumRemainingFilesToBackup() + (includeScheduled ? todoStats.getNumScheduledFiles() : 0);
    }
}
