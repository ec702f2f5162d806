/*
 * Extends the source-destination BackupStats with per-phase Duration timers, the progress of a
 * manifest sync, and helpers that act on every backup set's FileTodoStats at once. Its main job is
 * to fold the per-set stats into one BackupUsageStats for the destination. The methods that touch
 * the set stats or the sync progress synchronize on this object, so they do not interleave with
 * each other.
 */
package com.renrilin.backup.save;

import java.io.Serializable;

/**
 * The stats of a backup client (this computer backing up to one destination): the BackupStats of the pair with the
 * progress of each backup set, the time spent reading, delta-ing, compressing and encrypting, and the progress of a
 * manifest sync.
 */
public class BackupClientStats extends BackupStats {

    private static final long serialVersionUID = 1L;

    /**
     * How far a sync of the manifest with the destination has come: the record reached of the total, for the block
     * manifest or (fileManifest true) the file manifest.
     */
    public static class SyncProgressStats implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean fileManifest;
        private final long recordNum;
        private final long totalNumRecords;

        /**
         * The fields are final, so a snapshot never changes, and progress moves forward by setting
         * a new one.
         */
        public SyncProgressStats(boolean fileManifest, long recordNum, long totalNumRecords) {
            this.fileManifest = fileManifest;
            this.recordNum = recordNum;
            this.totalNumRecords = totalNumRecords;
        }

        @Override
        public String toString() {
            // It prints, for example, as blockManifest 120/500.
            return (fileManifest ? "fileManifest " : "blockManifest ") + recordNum + "/" + totalNumRecords;
        }
    }

    /**
     * Each timer is created once with the stats and handed out by its getter; none is ever
     * replaced.
     */
    private final Duration readDuration = new Duration();
    private final Duration deltaDuration = new Duration();
    private final Duration compressDuration = new Duration();
    private final Duration encryptDuration = new Duration();
    /**
     * This stays null until a sync reports progress, and toString then prints null.
     */
    private SyncProgressStats syncProgressStats;

    public BackupClientStats(long sourceId, long targetId) {
        super(sourceId, targetId);
    }

    public Duration getReadDuration() {
        return readDuration;
    }

    public Duration getDeltaDuration() {
        return deltaDuration;
    }

    public Duration getCompressDuration() {
        return compressDuration;
    }

    public Duration getEncryptDuration() {
        return encryptDuration;
    }

    public synchronized void setSyncProgressStats(SyncProgressStats syncProgressStats) {
        this.syncProgressStats = syncProgressStats;
    }

    /**
     * @return true when the backup set has progress on this destination
     */
    public synchronized boolean isAssignedToBackupSet(Long backupSetId) {
        for (FileTodoStats stats : getAllFileTodoStats()) {
            if (stats.getBackupSetId().equals(backupSetId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void clearSelectedForBackup() {
        // Clears the flag on the pair and on each set alike.
        setSelectedForBackup(false);
        for (FileTodoStats stats : getAllFileTodoStats()) {
            stats.setSelectedForBackup(false);
        }
    }

    public synchronized void clearResumeTimes() {
        setResumeTime(0);
        for (FileTodoStats stats : getAllFileTodoStats()) {
            stats.setResumeTime(0);
        }
    }

    public synchronized void clearLastBackupTimestamp() {
        // Clears only the pair's own timestamp; the per-set timestamps stay as they are.
        setLastBackupTimestamp(0);
    }

    /**
     * @return getOverallUsageStats(false, isBackupSystemStarted())
     */
    public synchronized BackupUsageStats getOverallUsageStats() {
        return getOverallUsageStats(false, isBackupSystemStarted());
    }

    /**
     * The usage over all backup sets of this destination: the latest backup, the earliest completed backup (the
     * time by which every set had completed one), and the scan and remaining totals summed; scanning when any set
     * scans. Without backup sets the pair's own values are used.
     *
     * @param backupActivity whether a backup is about to start
     * @param backupSystemStarted whether the backup system is started
     */
    public synchronized BackupUsageStats getOverallUsageStats(boolean backupActivity, boolean backupSystemStarted) {
        // Starts from the pair's own values, which stand only when there are no backup sets.
        long lastBackup = getLastBackupTimestamp();
        long lastCompleted = getLastCompletedBackupTimestamp();
        int numFilesScanned = 0;
        long numBytesScanned = 0;
        int numRemainingFiles = getNumRemainingFilesToBackup();
        long numRemainingBytes = getNumRemainingSourceBytes();
        boolean scanning = isScanning();
        boolean first = true;
        for (FileTodoStats stats : getAllFileTodoStats()) {
            // The first set replaces the pair's timestamps and zeroes the remaining counts, which
            // are then summed over the sets.
            if (first) {
                lastBackup = stats.getLastBackupTimestamp();
                lastCompleted = stats.getLastCompletedBackupTimestamp();
                numRemainingFiles = 0;
                numRemainingBytes = 0;
                first = false;
            } else {
                // The latest backup is the max over the sets and the completed time is the min.
                // Sets A (last 100, completed 80) and B (last 120, completed 50) give 120 and 50.
                lastBackup = Math.max(lastBackup, stats.getLastBackupTimestamp());
                lastCompleted = Math.min(lastCompleted, stats.getLastCompletedBackupTimestamp());
            }
            // The scanned counts start at zero, so without sets they are zero rather than the
            // pair's values.
            numFilesScanned += stats.getNumFilesScanned();
            numBytesScanned += stats.getNumBytesScanned();
            numRemainingFiles += stats.getNumRemainingFilesToBackup();
            numRemainingBytes += stats.getNumRemainingSourceBytes();
            // The pair's own scanning flag stays in and is ORed with every set's flag.
            scanning |= stats.isScanning();
        }
        // The session bytes, the rate and the archive bytes come from the pair, not from the sets.
        return new BackupUsageStats(getSourceId(), getTargetId(), lastBackup, lastCompleted, numFilesScanned,
                numBytesScanned, numRemainingFiles, numRemainingBytes, getSessionSourceBytesCompleted(),
                getSessionCompletedRateInBytesPerSec(), getArchiveBytes(), backupSystemStarted, scanning);
    }

    @Override
    public synchronized String toString() {
        return "BackupClientStats[" + super.toString() + ", sync=" + syncProgressStats + ", sets="
                + getAllFileTodoStats() + "]";
    }
}
