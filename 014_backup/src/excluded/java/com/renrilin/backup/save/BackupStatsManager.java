package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.utils.Counter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the manifest's BackupStats in step with the backup queue and the bytes sent, and feeds a
 * counter that averages the completed-bytes rate.
 */
public final class BackupStatsManager {
    
    private static final Logger log = Logger.getLogger(BackupQueue.class.getName());
    
    private final ManifestManager mgr;
    private final BackupStats stats;
    // used for computing average rate of completed
    private final Counter comCounter = new Counter(5000, 30);
    private long lastSavedRemoteSizeTs;
    
    public BackupStatsManager(ManifestManager mgr) {
        this.mgr = mgr;
        this.stats = mgr.getStats();
        // don't go passing back the first one
        this.comCounter.setNumToThrowAway(1);
    }
    
    final BackupStats getStats() {
        return this.stats;
    }
    
    final void resetFileTodoStats() {
        this.stats.resetFileTodoStats();
    }
    
    final void setFileTodoSetInfo(FileTodoSet fileTodoSet) {
        final BackupStats stats = this.stats;
        // This adds the set's totals to the remaining counts rather than setting them.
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
    
    /**
     * An existing block is not sent, so its bytes count as analyzed and completed at once.
     */
    final void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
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
        this.stats.incrementSessionActualBytesSent(numActualBytes);
        stats.incrementRemoteManifestSize(numActualBytes);
        // keep the remote manifest size in the properties, storing them at most every 5 seconds
        try {
            BackupClientProperties props = (BackupClientProperties) mgr.getPropertiesWithoutInitializing();
            if (props != null) {
                props.setRemoteManifestSize(stats.getRemoteManifestSize());
                // The property is updated on every call, but it is only written to storage after
                // more than 5 seconds since the last write. The timestamp starts at 0, so the
                // first call always writes.
                if (System.currentTimeMillis() - lastSavedRemoteSizeTs > 5000) {
                    lastSavedRemoteSizeTs = System.currentTimeMillis();
                    props.store();
                }
            }
        }
        catch (Exception e) {
            // A failure here is only logged, so sending data goes on.
            log.warning("Exception setting remote manifest size! " + e);
        }
    }
    
    private final void adjustSessionSourceBytesCompleted(long numBytes) {
        stats.adjustSessionSourceBytesCompleted(numBytes);
        if (numBytes > 0) {
            comCounter.add(numBytes);
            stats.setSessionCompletedRateInBytesPerSec(comCounter.getAverageRate());
        }
    }
    
    void setAnalyzingFileTodo(FileTodo fileTodo) {
        stats.setAnalyzingFileTodo(fileTodo);
    }
    
    void setSendingFileTodo(FileTodo fileTodo) {
        stats.setSendingFileTodo(fileTodo);
    }
    
    final long getSessionSourceBytesCompleted() {
        return stats.getSessionSourceBytesCompleted();
    }
    
    final long getSessionSourceBytesSent() {
        return stats.getSessionActualBytesSent();
    }
    
    final void startBackupRun() {
        stats.resetBackupRunStats();
        // The rate counter restarts with each run, so the average covers the current run only.
        comCounter.reset();
    }
    
    final void stopBackupRun() {
        stats.setAnalyzingFileTodo(null);
        stats.setSendingFileTodo(null);
        stats.getSessionStopwatch().stop();
    }
    
    public String toString() {
        return ""+stats;
    }
    
    
    private static final boolean finest() {
        return log.isLoggable(Level.FINEST);
    }
        
}
