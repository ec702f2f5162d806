package com.renrilin.backup.save;

import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.utils.Counter;

import java.util.HashMap;
import java.util.Map;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the client's BackupStats (and each backup set's todo stats) in step with the backup queue and the bytes
 * sent, and feeds a counter that averages the completed-bytes rate. It also counts each set's files to retry and,
 * per backup run, the files and new blocks the delta found (logged when the run stops).
 */
public final class BackupStatsManager {
    
    private static final Logger log = Logger.getLogger(BackupQueue.class.getName());
    
    private final BackupClientStats stats;
    /**
     * Retries per backup set id; adjustNumRetries clamps it at zero, and an id has no entry until
     * first adjusted or after clearRetries.
     */
    private final Map<Long, Integer> numRetries = new HashMap<Long, Integer>();
    /**
     * Per-run delta counts, guarded by this object's monitor and reset in startBackupRun.
     */
    private int sessionDeltaFiles;
    private long sessionDeltaNewBlocks;
    // used for computing average rate of completed
    private final Counter comCounter = new Counter(5000, 30);
    
    public BackupStatsManager(BackupClientStats stats) {
        this.stats = stats;
        // don't go passing back the first one
        this.comCounter.setNumToThrowAway(1);
    }
    
    final BackupClientStats getStats() {
        return this.stats;
    }
    
    final void resetFileTodoStats() {
        this.stats.resetFileTodoStats();
    }
    
    final void setFileTodoSetInfo(FileTodoSet fileTodoSet) {
        final BackupStats stats = this.stats;
        stats.adjustNumRemainingFilesToBackup(fileTodoSet.getNumTodos());
        stats.adjustNumRemainingSourceBytes(fileTodoSet.getNumSourceBytes());
    }
    
    final void addFileTodoIndex(FileTodoIndex fileTodoIndex) {
        final BackupStats stats = this.stats;
        stats.adjustNumRemainingFilesToBackup(1);
        long numSourceBytes = fileTodoIndex.getSourceLength();
        stats.adjustNumRemainingSourceBytes(numSourceBytes);
    }
    
    final void removeFileTodoIndex(FileTodoIndex fileTodoIndex) {
        final BackupStats stats = this.stats;
        stats.adjustNumRemainingFilesToBackup(-1);
        long numSourceBytes = fileTodoIndex.getSourceLength();
        // Mirrors addFileTodoIndex with the same length negated, so an add and remove pair cancel
        // when the length has not changed.
        stats.adjustNumRemainingSourceBytes(-numSourceBytes);
    }
    
    final void removeInProgressFileTodo(FileTodo todo) {
        removeFileTodoIndex(todo.getFileTodoIndex());
        long bytesCompleted = todo.getNumSourceBytesCompleted();
        if (todo.isDoneSending()) {
            // we need to adjust completed for it
            long bytesTodo = todo.getFileTodoIndex().getSourceLength();
            if (bytesTodo != bytesCompleted) adjustSessionSourceBytesCompleted(bytesTodo - bytesCompleted);
        } else {
            adjustSessionSourceBytesCompleted(-bytesCompleted);
        }
        if (finest()) log.finest("removeInProgressFileTodo: STATS=" + this.stats);
    }
    
    final void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
        // A reused block counts as both analyzed and completed with nothing sent.
        adjustSessionSourceBytesCompleted(numSourceBytes);
        fileTodo.incrementNumSourceBytesCompleted(numSourceBytes);
        fileTodo.incrementNumSourceBytesAnalyzed(numSourceBytes);
        
    }
    
    synchronized void addBackupData(FileTodo fileTodo, int numSourceBytes) {
        fileTodo.incrementNumSourceBytesAnalyzed(numSourceBytes);
    }
    
    final void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes) {
        fileTodo.incrementNumSourceBytesCompleted(numSourceBytes);
        adjustSessionSourceBytesCompleted(numSourceBytes);
        // Source bytes count as completed, while the actual bytes go to both the bytes sent and
        // the remote manifest size.
        this.stats.incrementSessionActualBytesSent(numActualBytes);
        stats.incrementRemoteManifestSize(numActualBytes);
    }
    
    private final void adjustSessionSourceBytesCompleted(long numBytes) {
        stats.adjustSessionSourceBytesCompleted(numBytes);
        // Only positive amounts feed the rate counter, so downward corrections lower the total
        // without affecting the rate.
        if (numBytes > 0) {
            comCounter.add(numBytes);
            stats.setSessionCompletedRateInBytesPerSec(comCounter.getAverageRate());
        }
    }
    
    void setAnalyzingFileTodo(Long backupSetId, FileTodo fileTodo) {
        // Updates both the overall and the per-set view; null clears them, as stopBackupRun does.
        stats.setAnalyzingFileTodo(fileTodo);
        stats.getFileTodoStats(backupSetId).setAnalyzingFileTodo(fileTodo);
    }
    
    void setSendingFileTodo(Long backupSetId, FileTodo fileTodo) {
        stats.setSendingFileTodo(fileTodo);
        stats.getFileTodoStats(backupSetId).setSendingFileTodo(fileTodo);
    }

    /**
     * A scan of the backup set started (scanning) or ended with the files and bytes it found.
     */
    final void updateScan(Long backupSetId, boolean scanning, int numFiles, long numBytes) {
        FileTodoStats fileTodoStats = stats.getFileTodoStats(backupSetId);
        // The same values go to the set's stats and the overall stats, so the overall view shows
        // the last set reported.
        fileTodoStats.setScanning(scanning);
        fileTodoStats.setNumFilesScanned(numFiles);
        fileTodoStats.setNumBytesScanned(numBytes);
        stats.setScanning(scanning);
        stats.setNumFilesScanned(numFiles);
        stats.setNumBytesScanned(numBytes);
    }

    final synchronized void adjustNumRetries(Long backupSetId, int delta) {
        Integer n = numRetries.get(backupSetId);
        // For example a count of 1 with delta -3 becomes 0.
        numRetries.put(backupSetId, Math.max(0, (n == null ? 0 : n.intValue()) + delta));
    }

    final synchronized void clearRetries(Long backupSetId) {
        numRetries.remove(backupSetId);
    }

    final synchronized void adjustSessionDeltaSummary(DeltaBlockStats deltaStats) {
        // One call per file, adding that file's new-block count.
        sessionDeltaFiles++;
        sessionDeltaNewBlocks += deltaStats.getNumNewBlocks();
    }
    
    final long getSessionSourceBytesCompleted() {
        return stats.getSessionSourceBytesCompleted();
    }
    
    final long getSessionSourceBytesSent() {
        return stats.getSessionActualBytesSent();
    }
    
    final void startBackupRun(Long backupSetId) {
        stats.resetBackupRunStats();
        synchronized (this) {
            sessionDeltaFiles = 0;
            sessionDeltaNewBlocks = 0;
        }
        // Resetting the counter restarts the average rate for the new run.
        comCounter.reset();
    }
    
    final void stopBackupRun(Long backupSetId) {
        setAnalyzingFileTodo(backupSetId, null);
        setSendingFileTodo(backupSetId, null);
        synchronized (this) {
            // retries logs null when the set has no entry.
            log.info("Backup run stopped: backupSetId=" + backupSetId + ", deltaFiles=" + sessionDeltaFiles
                    + ", deltaNewBlocks=" + sessionDeltaNewBlocks + ", retries=" + numRetries.get(backupSetId));
        }
        stats.getSessionStopwatch().stop();
    }
    
    public String toString() {
        return ""+stats;
    }
    
    
    private static final boolean finest() {
        return log.isLoggable(Level.FINEST);
    }
        
}
