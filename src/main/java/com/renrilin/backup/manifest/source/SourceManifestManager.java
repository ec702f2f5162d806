/*
 * Keeps the source manifest, its archive properties and the backup statistics for one client by
 * filling in the protected hooks of ManifestManager: createManifest, createProps and
 * createBackupStats(long, long) set the objects that the getters and overrides here later return.
 * The main work is createBackupStats(), which opens the manifest, fills the stats from the file
 * manifest and from the stored properties of each backup set, and closes the manifest again once
 * it was opened. That method and openManifest are both synchronized on this manager.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.throttle.IThrottlerInstance;

import java.io.File;
import java.io.IOException;

/**
 * Manages the manifest on the source.
 */
public class SourceManifestManager extends ManifestManager {
    
    /**
     * Set only by createManifest; removeBackupFile and openManifest read this field directly, so
     * they depend on that hook having run first.
     */
    private SourceManifest manifest;
    
    /**
     * Created by createBackupStats(long, long); until then getStats returns null.
     */
    private BackupClientStats stats;
    
    public SourceManifestManager(ManifestConfiguration config, IThrottlerInstance throttler) {
        super(config, throttler);
    }
    
    @Override
    protected void createManifest() {
        manifest = new SourceManifest(this);
    }
    
    @Override
    protected SourceManifest getManifest() {
        return manifest;
    }
    
    @Override
    public BackupClientStats getStats() {
        return stats;
    }
    
    @Override
    public void removeBackupFile(FileId fileId, AgentManifest.RemoveBackupFileReason reason) throws IOException {
        manifest.removeBackupFile(fileId, reason);
    }
    
    @Override
    protected SourceArchiveProperties createProps(File propsFile) throws IOException {
        return new SourceArchiveProperties(propsFile);
    }
    
    @Override
    protected void createBackupStats(long sourceId, long targetId) {
        stats = new BackupClientStats(sourceId, targetId);
    }
    
    @Override
    public SourceArchiveProperties getProperties() throws IOException {
        // Narrows the inherited result to SourceArchiveProperties; any other properties type would
        // throw ClassCastException here.
        return (SourceArchiveProperties) super.getProperties();
    }
    
    @Override
    public SourceArchiveProperties getPropertiesWithoutInitializing() {
        return (SourceArchiveProperties) super.getPropertiesWithoutInitializing();
    }
    
    @Override
    public synchronized BackupClientStats createBackupStats() {
        // When the manager is not initialized, the stats are returned as they stand, without
        // opening the manifest or reading properties.
        if (!isInitializedWithoutConfirming())
            return getStats();
        
        AgentManifest manifest = openManifest();
        // A null from the narrowed openManifest returns the current stats unchanged and skips the
        // close in the finally block.
        if (manifest == null) {
            return getStats();
        }
        
        try {
            // The file manifest's stats are recomputed before the saved-file count is read from
            // it.
            manifest.getFileManifest().initStats(false);
            getStats().setNumFilesBackedUp(manifest.getFileManifest().getNumSavedFiles());
            
            // Now set the properties
            SourceArchiveProperties props = getProperties();
            if (props != null) {
                getStats().setLastBackupTimestamp(props.getLastBackupTimestamp());
                getStats().setLastCompletedBackupTimestamp(props.getLastCompletedBackupTimestamp());
                getStats().setManifestSize(this.getTotalManifestSize());
                getStats().setCompactStats(props.getReportCompactStats());
                BackupClientStats backupStats = getStats();
                for (FileTodoStats fileTodoStats : backupStats.getAllFileTodoStats()) {
                    Long setId = fileTodoStats.getBackupSetId();
                    long nextBackupTimestamp = props.getNextBackupTimestamp(setId);
                    // 172800000 ms is 48 hours: with now = T, a stored value of T + 49 h is
                    // logged, replaced with -1 and written back through props.store() so the reset
                    // persists, while T + 47 h is kept.
                    if (nextBackupTimestamp > System.currentTimeMillis() + 172800000L) {
                        // A next backup time more than two days ahead is invalid; reset it.
                        log.warn(msg("Resetting INVALID nextBackupTimestamp=" + nextBackupTimestamp + ", backupSetId=" + setId));
                        nextBackupTimestamp = -1L;
                        props.setNextBackupTimestamp(setId, nextBackupTimestamp);
                        props.store();
                    }
                    fileTodoStats.setNextBackupTimestamp(nextBackupTimestamp);
                    
                    long lastBackupTimestamp = props.getLastBackupTimestamp(setId);
                    fileTodoStats.setLastBackupTimestamp(lastBackupTimestamp);
                    
                    long lastCompletedBackupTimestamp = props.getLastCompletedBackupTimestamp(setId);
                    fileTodoStats.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
                    
                    long resumeTimestamp = props.getResumeTimestamp(setId);
                    fileTodoStats.setResumeTime(resumeTimestamp);
                }
                backupStats.setRemoteManifestSize(props.getRemoteManifestSize());
            }
        } catch (IOException e) {
            // An IOException from the manifest or properties is logged, not thrown; whatever stats
            // were set before it are still returned.
            DebugException debugException = new DebugException(msg("Problem during initStats() " + e), e);
            log.warn(debugException.getMessage(), debugException);
        } finally {
            // Runs only after a successful open, so the manifest is released even when an
            // exception occurred.
            closeManifest(manifest);
        }
        
        return getStats();
    }
    
    @Override
    public synchronized SourceManifest openManifest() {
        // Returns the typed field rather than the inherited result, and null whenever the
        // inherited open returns null, so callers get a SourceManifest without casting.
        return super.openManifest() == null ? null : this.manifest;
    }
    
}
