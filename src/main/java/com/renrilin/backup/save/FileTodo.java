package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.os.file.FileStat;

/**
 * A file todo being worked on by the backup queue: its index, the backup set, the last version backed up, the file
 * state read for it, and how far analyzing and sending have come.
 */
public class FileTodo {

    /**
     * Final and required: getBackupFile and toString read through it, and getBackupFile throws
     * NullPointerException if it is null.
     */
    private final FileTodoIndex fileTodoIndex;
    private Long backupSetId;
    private Version lastVersion;
    private FileStat fileStat;
    private boolean metadataOnly;
    private long startTime;
    private long numSourceBytesAnalyzed;
    /**
     * Counted apart from the analyzed bytes; only this one has a getter, and the analyzed count
     * shows only in toString.
     */
    private long numSourceBytesCompleted;
    private boolean doneAnalyzing;
    private boolean doneSending;

    public FileTodo(FileTodoIndex fileTodoIndex) {
        this.fileTodoIndex = fileTodoIndex;
    }

    public FileTodoIndex getFileTodoIndex() {
        return fileTodoIndex;
    }

    public BackupFile getBackupFile() {
        return fileTodoIndex.getBackupFile();
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public void setBackupSetId(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Version getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(Version lastVersion) {
        this.lastVersion = lastVersion;
    }

    public FileStat getFileStat() {
        return fileStat;
    }

    public void setFileStat(FileStat fileStat) {
        this.fileStat = fileStat;
    }

    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public synchronized void incrementNumSourceBytesAnalyzed(long numBytes) {
        numSourceBytesAnalyzed += numBytes;
    }

    public synchronized void incrementNumSourceBytesCompleted(long numBytes) {
        numSourceBytesCompleted += numBytes;
    }

    public synchronized long getNumSourceBytesCompleted() {
        return numSourceBytesCompleted;
    }

    /**
     * The done flags only ever go from false to true; nothing here clears them.
     */
    public synchronized void doneAnalyzing() {
        doneAnalyzing = true;
    }

    public synchronized void doneSending() {
        doneSending = true;
    }

    public synchronized boolean isDoneSending() {
        return doneSending;
    }

    @Override
    public synchronized String toString() {
        // Reads the counters and flags under the lock, so they come from one moment.
        return "FileTodo[backupSetId=" + backupSetId + ", analyzed=" + numSourceBytesAnalyzed + ", completed="
                + numSourceBytesCompleted + ", doneAnalyzing=" + doneAnalyzing + ", doneSending=" + doneSending
                + ", " + fileTodoIndex + "]";
    }
}
