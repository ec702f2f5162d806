/*
 * Collects the backup progress of one backup set on one destination for the threads that scan,
 * analyze and send, and for anything that reports progress. Every mutable field is read and
 * written only through methods synchronized on the instance, so one value is always seen whole,
 * though separate calls are not atomic together. getCompletionRatio, isFileUpdateActivity and
 * isPaused derive their answers from the remaining, scheduled and resume fields. Serialization
 * keeps the counters and times but drops the two FileTodo references.
 */
package com.renrilin.backup.save;

import java.io.Serializable;

/**
 * Backup progress of one backup set on one destination: what is left to back up, the scan and scheduled
 * (watched) files, the backup times, and the file todo being analyzed and sent.
 */
public class FileTodoStats implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set only in the constructor, so its getter needs no lock.
     */
    private final Long backupSetId;
    private boolean selectedForBackup;
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;
    /**
     * Counts the bytes finished in this run, which is the numerator of getCompletionRatio.
     */
    private long sessionSourceBytesCompleted;
    private boolean scanning;
    private int numFilesScanned;
    private long numBytesScanned;
    private int numScheduledFiles;
    private long numScheduledBytes;
    /**
     * Only written here; nothing in this class reads it.
     */
    private long nextScheduledTime;
    private long nextBackupTimestamp;
    private long lastBackupTimestamp;
    private long lastCompletedBackupTimestamp;
    private long resumeTime;
    /**
     * Transient: after deserialization this and sendingFileTodo are null until set again.
     */
    private transient FileTodo analyzingFileTodo;
    private transient FileTodo sendingFileTodo;

    public FileTodoStats(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public synchronized boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public synchronized void setSelectedForBackup(boolean selectedForBackup) {
        this.selectedForBackup = selectedForBackup;
    }

    public synchronized int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    public synchronized void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
    }

    public synchronized long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    public synchronized void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
    }

    public synchronized void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
    }

    /**
     * @param includeScheduled whether the scheduled (watched, not yet queued) bytes count as remaining
     * @return the part of this run's bytes that is done, from 0 to 1 (1 when nothing is left)
     */
    public synchronized double getCompletionRatio(boolean includeScheduled) {
        // With 300 bytes completed, 100 remaining and 100 scheduled, including the scheduled bytes
        // gives 300 / 500 = 0.6, and leaving them out gives 300 / 400 = 0.75.
        final long remaining = numRemainingSourceBytes + (includeScheduled ? numScheduledBytes : 0);
        final long total = sessionSourceBytesCompleted + remaining;
        // A total of zero or less, such as a run with nothing done and nothing left, counts as
        // finished and returns 1.0, which also avoids dividing by zero.
        return total <= 0 ? 1.0 : (double) sessionSourceBytesCompleted / total;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public synchronized int getNumFilesScanned() {
        return numFilesScanned;
    }

    public synchronized void setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
    }

    public synchronized long getNumBytesScanned() {
        return numBytesScanned;
    }

    public synchronized void setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
    }

    public synchronized int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    public synchronized void setNumScheduledFiles(int numScheduledFiles) {
        this.numScheduledFiles = numScheduledFiles;
    }

    public synchronized void setNumScheduledBytes(long numScheduledBytes) {
        this.numScheduledBytes = numScheduledBytes;
    }

    public synchronized void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    /**
     * @return true when the file watcher has scheduled changed files for this set
     */
    public synchronized boolean isFileUpdateActivity() {
        // Only the file count is checked, so scheduled bytes without a scheduled file count as no
        // activity.
        return numScheduledFiles > 0;
    }

    public synchronized long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public synchronized void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    public synchronized long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public synchronized void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public synchronized long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    public synchronized void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    public synchronized long getResumeTime() {
        return resumeTime;
    }

    public synchronized void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    /**
     * @return true while the resume time lies ahead
     */
    public synchronized boolean isPaused() {
        // Compares with the wall clock at each call, so the answer turns false by itself once the
        // time passes; a resume time of 0 never pauses.
        return resumeTime > System.currentTimeMillis();
    }

    public synchronized FileTodo getAnalyzingFileTodo() {
        return analyzingFileTodo;
    }

    public synchronized void setAnalyzingFileTodo(FileTodo analyzingFileTodo) {
        this.analyzingFileTodo = analyzingFileTodo;
    }

    public synchronized FileTodo getSendingFileTodo() {
        return sendingFileTodo;
    }

    public synchronized void setSendingFileTodo(FileTodo sendingFileTodo) {
        this.sendingFileTodo = sendingFileTodo;
    }

    @Override
    public synchronized String toString() {
        // Leaves out the scanned counts, scheduled bytes, session bytes and the FileTodo
        // references.
        return "FileTodoStats[backupSetId=" + backupSetId + ", selected=" + selectedForBackup + ", #remaining="
                + numRemainingFilesToBackup + ", remainingBytes=" + numRemainingSourceBytes + ", scanning="
                + scanning + ", #scheduled=" + numScheduledFiles + ", next=" + nextBackupTimestamp + ", last="
                + lastBackupTimestamp + ", lastCompleted=" + lastCompletedBackupTimestamp + ", resume="
                + resumeTime + "]";
    }
}
