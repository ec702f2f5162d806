package com.ixlatra.common.util;

import com.renrilin.backup.path.ScanStats;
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
     * A transfer rate is worth showing when it is a positive number of bytes a second.
     */
    public static boolean isRateValid(double rate) {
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
        return todoStats.getNumRemainingFilesToBackup() + (includeScheduled ? todoStats.getNumScheduledFiles() : 0);
    }
}
