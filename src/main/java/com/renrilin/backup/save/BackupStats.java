package com.renrilin.backup.save;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.utils.Stopwatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State and progress of one backup pair (a source backing up to a target), kept by the manifest manager of either
 * side and sent between them: readiness, out-of-space, archive maintenance, sizes and free space, what remains to
 * back up, scan totals, and the current backup run (session) with its rates.
 */
public class BackupStats implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction and never changed, so the two ids are read without the lock.
     */
    private final long sourceId;
    private final long targetId;

    private BackupNotReadyCode backupNotReadyCode;
    private boolean backupSystemStarted;
    private boolean selectedForBackup;
    private boolean validating;
    private boolean backingUp;
    private boolean scanning;
    /**
     * Null means not out of space; isOutOfSpace and toProgressString test exactly that.
     */
    private OutOfSpaceStats outOfSpace;
    /**
     * Wall-clock millis of the last non-null setOutOfSpace, or 0 while cleared.
     */
    private long outOfSpaceTimestamp;
    private ArchiveMaintenanceStats archiveMaintenanceStats;
    private ArchiveMaintenanceStats cacheMaintenanceStats;
    private CompactStats compactStats;

    /**
     * The local archive size; getArchiveBytes reports it only while remoteManifestSize is 0 or
     * less.
     */
    private long manifestSize;
    /**
     * Size of the destination's copy; incrementRemoteManifestSize adds int-sized chunks to it.
     */
    private long remoteManifestSize;
    private long dataSize;
    private long estimatedFreeSpace;
    private long minimumFreeSpace;

    private int numFilesBackedUp;
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;
    private int numFilesScanned;
    private long numBytesScanned;
    private long lastBackupTimestamp;
    private long lastCompletedBackupTimestamp;
    private long nextBackupTimestamp;
    /**
     * Wall-clock millis until which the pair counts as paused; 0 after reset.
     */
    private long resumeTime;

    /**
     * Transient, and Java deserialization does not run field initializers, so a deserialized copy
     * holds null here until resetBackupRunStats makes a new stopwatch; toProgressString then
     * prints elapsed = null.
     */
    private transient Stopwatch sessionStopwatch = new Stopwatch();
    private int sessionFilesCompleted;
    private long sessionSourceBytesCompleted;
    /**
     * Wall-clock millis of the last change to sessionSourceBytesCompleted, or 0 before the first
     * one in a run.
     */
    private long sessionLastSourceBytesCompletedTimestamp;
    private long sessionActualBytesSent;
    /**
     * Run counter of received source bytes, cleared by resetBackupRunStats and shown in
     * toProgressString.
     */
    private long numSourceBytesReceived;
    private double sessionCompletedRateInBytesPerSec;
    private double sendRateInBytesPerSec;
    private double receiveRateInBytesPerSec;
    /**
     * Final and never cleared by reset or resetBackupRunStats, so its time and bytes add up over
     * the object's whole life; it locks itself rather than this object.
     */
    private final Duration receiveDuration = new Duration();
    private transient FileTodo analyzingFileTodo;
    private transient FileTodo sendingFileTodo;

    /** The progress of each backup set on this pair, by backup set id. */
    private final Map<Long, FileTodoStats> fileTodoStats = new LinkedHashMap<Long, FileTodoStats>();

    public BackupStats(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    // ---- readiness and state

    public synchronized BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    public synchronized void setBackupNotReadyCode(BackupNotReadyCode backupNotReadyCode) {
        this.backupNotReadyCode = backupNotReadyCode;
    }

    public synchronized boolean isBackupSystemStarted() {
        return backupSystemStarted;
    }

    public synchronized void setBackupSystemStarted(boolean backupSystemStarted) {
        this.backupSystemStarted = backupSystemStarted;
    }

    public synchronized boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public synchronized void setSelectedForBackup(boolean selectedForBackup) {
        this.selectedForBackup = selectedForBackup;
    }

    public synchronized boolean isValidating() {
        return validating;
    }

    public synchronized void setValidating(boolean validating) {
        this.validating = validating;
    }

    public synchronized boolean isBackingUp() {
        return backingUp;
    }

    public synchronized void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    /**
     * @return true while the resume time lies ahead
     */
    public synchronized boolean isPaused() {
        // A plain comparison with the current clock, with nothing scheduled: with resumeTime = now
        // + 60000 this stays true for a minute and then turns false by itself, and 0 reads as not
        // paused.
        return resumeTime > System.currentTimeMillis();
    }

    public synchronized void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    // ---- out of space and maintenance

    public synchronized OutOfSpaceStats getOutOfSpace() {
        return outOfSpace;
    }

    /**
     * Sets or (with null) clears the out-of-space state; the time it was set is kept.
     */
    public synchronized void setOutOfSpace(OutOfSpaceStats outOfSpace) {
        this.outOfSpace = outOfSpace;
        // A second non-null call stamps the new time over the earlier one, so the timestamp
        // follows the latest out-of-space report rather than the first.
        this.outOfSpaceTimestamp = outOfSpace != null ? System.currentTimeMillis() : 0;
    }

    public synchronized boolean isOutOfSpace() {
        return outOfSpace != null;
    }

    public synchronized long getOutOfSpaceTimestamp() {
        return outOfSpaceTimestamp;
    }

    public synchronized ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return archiveMaintenanceStats;
    }

    public synchronized void setArchiveMaintenanceStats(ArchiveMaintenanceStats archiveMaintenanceStats) {
        this.archiveMaintenanceStats = archiveMaintenanceStats;
    }

    public synchronized ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceStats;
    }

    public synchronized void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintenanceStats) {
        this.cacheMaintenanceStats = cacheMaintenanceStats;
    }

    public synchronized void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    // ---- sizes

    public synchronized long getManifestSize() {
        return manifestSize;
    }

    public synchronized void setManifestSize(long manifestSize) {
        this.manifestSize = manifestSize;
    }

    public synchronized long getRemoteManifestSize() {
        return remoteManifestSize;
    }

    public synchronized void setRemoteManifestSize(long remoteManifestSize) {
        this.remoteManifestSize = remoteManifestSize;
    }

    /**
     * Adds to whatever value is held, even one set earlier by setRemoteManifestSize; a negative
     * count shrinks it.
     */
    public synchronized void incrementRemoteManifestSize(int numBytes) {
        remoteManifestSize += numBytes;
    }

    public synchronized long getDataSize() {
        return dataSize;
    }

    public synchronized void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public synchronized long getEstimatedFreeSpace() {
        return estimatedFreeSpace;
    }

    public synchronized void setEstimatedFreeSpace(long estimatedFreeSpace) {
        this.estimatedFreeSpace = estimatedFreeSpace;
    }

    public synchronized long getMinimumFreeSpace() {
        return minimumFreeSpace;
    }

    public synchronized void setMinimumFreeSpace(long minimumFreeSpace) {
        this.minimumFreeSpace = minimumFreeSpace;
    }

    // ---- backup totals and times

    public synchronized int getNumFilesBackedUp() {
        return numFilesBackedUp;
    }

    public synchronized void setNumFilesBackedUp(int numFilesBackedUp) {
        this.numFilesBackedUp = numFilesBackedUp;
    }

    /**
     * The delta may be negative; nothing here keeps the count from going below zero.
     */
    public synchronized void adjustNumFilesBackedUp(int delta) {
        numFilesBackedUp += delta;
    }

    public synchronized int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    public synchronized void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
    }

    public synchronized void adjustNumRemainingFilesToBackup(int delta) {
        // For example, 10 remaining and adjust(-3) leaves 7; the result is stored as given, with
        // no clamp.
        numRemainingFilesToBackup += delta;
    }

    public synchronized long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    public synchronized void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
    }

    public synchronized void adjustNumRemainingSourceBytes(long delta) {
        // Same unclamped arithmetic on the remaining source bytes, in long so sizes above the int
        // range fit.
        numRemainingSourceBytes += delta;
    }

    public synchronized void setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
    }

    public synchronized void setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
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

    public synchronized void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    // ---- the backup run (session)

    /**
     * Starts a new backup run: its stopwatch, counters and rates start again.
     */
    public synchronized void resetBackupRunStats() {
        // Replaces the stopwatch rather than restarting it, so a Stopwatch handed out earlier by
        // getSessionStopwatch still refers to the old run's timing.
        sessionStopwatch = new Stopwatch();
        sessionFilesCompleted = 0;
        sessionSourceBytesCompleted = 0;
        // Zero marks a run in which no source bytes have completed yet.
        sessionLastSourceBytesCompletedTimestamp = 0;
        sessionActualBytesSent = 0;
        // receiveDuration is not part of the run and is left alone here.
        numSourceBytesReceived = 0;
        sessionCompletedRateInBytesPerSec = 0;
        sendRateInBytesPerSec = 0;
        receiveRateInBytesPerSec = 0;
    }

    /**
     * Clears what remains to back up and the todos in progress, before the todo sets are counted again.
     */
    public synchronized void resetFileTodoStats() {
        numRemainingFilesToBackup = 0;
        numRemainingSourceBytes = 0;
        analyzingFileTodo = null;
        sendingFileTodo = null;
    }

    /**
     * Clears all state and progress, as for a new archive.
     */
    public synchronized void reset() {
        // Leaves backupSystemStarted, selectedForBackup, the estimated and minimum free space, the
        // per-set map and receiveDuration as they were.
        backupNotReadyCode = null;
        validating = false;
        backingUp = false;
        scanning = false;
        outOfSpace = null;
        outOfSpaceTimestamp = 0;
        archiveMaintenanceStats = null;
        cacheMaintenanceStats = null;
        compactStats = null;
        manifestSize = 0;
        remoteManifestSize = 0;
        dataSize = 0;
        numFilesBackedUp = 0;
        numFilesScanned = 0;
        numBytesScanned = 0;
        lastBackupTimestamp = 0;
        lastCompletedBackupTimestamp = 0;
        nextBackupTimestamp = 0;
        resumeTime = 0;
        // The helper calls re-enter this object's lock, so the whole reset happens as one step
        // that no other synchronized method can see half done.
        resetFileTodoStats();
        resetBackupRunStats();
    }

    public synchronized Stopwatch getSessionStopwatch() {
        // Returns the live stopwatch, not a copy; after resetBackupRunStats a caller has to fetch
        // it again to see the new run.
        return sessionStopwatch;
    }

    public synchronized int getSessionFilesCompleted() {
        return sessionFilesCompleted;
    }

    public synchronized void incrementSessionFilesCompleted(int numFiles) {
        sessionFilesCompleted += numFiles;
    }

    public synchronized long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public synchronized void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
        // Every call, including those through adjustSessionSourceBytesCompleted, restamps the
        // time, even when the value does not change.
        this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    }

    public synchronized void adjustSessionSourceBytesCompleted(long numBytes) {
        // Goes through the setter so the timestamp moves too: 1000 completed plus adjust(500)
        // stores 1500 and the current time.
        setSessionSourceBytesCompleted(sessionSourceBytesCompleted + numBytes);
    }

    public synchronized long getSessionLastSourceBytesCompletedTimestamp() {
        return sessionLastSourceBytesCompletedTimestamp;
    }

    public synchronized long getSessionActualBytesSent() {
        return sessionActualBytesSent;
    }

    public synchronized void incrementSessionActualBytesSent(int numBytes) {
        // Takes an int per call but sums into a long, so the run total may pass the int range.
        sessionActualBytesSent += numBytes;
    }

    /**
     * Counts source bytes of backup data received (the destination side).
     */
    public synchronized void adjustNumSourceBytesReceived(int numBytes) {
        // Same int-per-call, long-total pattern; the value is cleared with the run.
        numSourceBytesReceived += numBytes;
    }

    public synchronized double getSessionCompletedRateInBytesPerSec() {
        return sessionCompletedRateInBytesPerSec;
    }

    public synchronized void setSessionCompletedRateInBytesPerSec(double rate) {
        // The rates are stored as given; nothing here computes them from the counters.
        this.sessionCompletedRateInBytesPerSec = rate;
    }

    public synchronized double getSendRateInBytesPerSec() {
        return sendRateInBytesPerSec;
    }

    public synchronized void setSendRateInBytesPerSec(double rate) {
        this.sendRateInBytesPerSec = rate;
    }

    public synchronized double getReceiveRateInBytesPerSec() {
        return receiveRateInBytesPerSec;
    }

    public synchronized void setReceiveRateInBytesPerSec(double rate) {
        this.receiveRateInBytesPerSec = rate;
    }

    /**
     * @return the time spent receiving backup data, and its bytes
     */
    public Duration getReceiveDuration() {
        // Not synchronized: the field is final and Duration guards its own sums, so callers add to
        // this shared instance directly.
        return receiveDuration;
    }

    public synchronized void setAnalyzingFileTodo(FileTodo fileTodo) {
        this.analyzingFileTodo = fileTodo;
    }

    public synchronized void setSendingFileTodo(FileTodo fileTodo) {
        this.sendingFileTodo = fileTodo;
    }

    /**
     * @return the progress of the backup set on this pair, created empty the first time it is asked for
     */
    public synchronized FileTodoStats getFileTodoStats(Long backupSetId) {
        // Get-or-create under this object's lock, so two threads asking for the same id get one
        // shared instance; the LinkedHashMap keeps ids in the order first asked for, and entries
        // are never removed here.
        FileTodoStats stats = fileTodoStats.get(backupSetId);
        if (stats == null) {
            stats = new FileTodoStats(backupSetId);
            fileTodoStats.put(backupSetId, stats);
        }
        return stats;
    }

    /**
     * @return the progress of every backup set known on this pair
     */
    public synchronized Collection<FileTodoStats> getAllFileTodoStats() {
        // Copies the values so callers can iterate without holding the lock; the FileTodoStats
        // objects in it are the live ones, not copies.
        return new ArrayList<FileTodoStats>(fileTodoStats.values());
    }

    /**
     * @return the usage of this pair, as the stats stand
     * @param backupActivity whether a backup is about to start (kept for the caller's log; the values are the same)
     */
    public synchronized BackupUsageStats getBackupUsageStats(boolean backupActivity) {
        // All figures are read under one lock, so they come from the same moment; the archive size
        // is the choice made by getArchiveBytes.
        return new BackupUsageStats(sourceId, targetId, lastBackupTimestamp, lastCompletedBackupTimestamp,
                numFilesScanned, numBytesScanned, numRemainingFilesToBackup, numRemainingSourceBytes,
                sessionSourceBytesCompleted, sessionCompletedRateInBytesPerSec, getArchiveBytes(), backupSystemStarted,
                scanning);
    }

    /**
     * @return the size of the archive of this pair: the one at the destination when known, else the local one
     */
    protected synchronized long getArchiveBytes() {
        // With remote 0 and local 5000 this gives 5000; once remote is 4000 it gives 4000 whatever
        // the local size, even when that is larger.
        return remoteManifestSize > 0 ? remoteManifestSize : manifestSize;
    }

    public synchronized String toProgressString() {
        final StringBuilder b = new StringBuilder();
        // Starts with the pair as source>target, e.g. 12>34.
        b.append(sourceId).append(">").append(targetId);
        b.append(", elapsed = ").append(sessionStopwatch);
        b.append(", #files todo = ").append(numRemainingFilesToBackup);
        b.append(", #bytes todo = ").append(numRemainingSourceBytes);
        b.append(", #files completed = ").append(sessionFilesCompleted);
        b.append(", #bytes completed = ").append(sessionSourceBytesCompleted);
        b.append(", #bytes sent = ").append(sessionActualBytesSent);
        b.append(", #bytes received = ").append(numSourceBytesReceived);
        // The cast truncates toward zero, so 1234.9 bytes per second prints as 1234Bps.
        b.append(", rate = ").append((long) sessionCompletedRateInBytesPerSec).append("Bps");
        // Out-of-space detail is appended only while set.
        if (outOfSpace != null) {
            b.append(", ").append(outOfSpace);
        }
        return b.toString();
    }

    /**
     * @return toProgressString() followed by the progress of the backup set
     */
    public synchronized String toProgressString(Long backupSetId) {
        // Goes through getFileTodoStats, so asking about an unknown set id adds an empty entry for
        // it as a side effect.
        return toProgressString() + ", " + getFileTodoStats(backupSetId);
    }

    @Override
    public synchronized String toString() {
        // Adds the flags and sizes not in toProgressString; the per-set progress is left out.
        return "BackupStats[" + toProgressString() + ", notReady=" + backupNotReadyCode + ", validating=" + validating
                + ", backingUp=" + backingUp + ", scanning=" + scanning + ", manifestSize=" + manifestSize
                + ", remoteManifestSize=" + remoteManifestSize + ", numFilesBackedUp=" + numFilesBackedUp
                + ", lastBackup=" + lastBackupTimestamp + ", lastCompleted=" + lastCompletedBackupTimestamp + "]";
    }
}
