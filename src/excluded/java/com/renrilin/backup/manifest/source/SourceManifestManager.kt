/*
 * Specializes the base manifest manager for one client host: it keeps one SourceManifest and one
 * BackupClientStats and narrows property lookups to SourceArchiveProperties. createManifest and
 * createBackupStats(sourceId, targetId) must run first, because getManifest, removeBackupFile,
 * openManifest and the stats refresh dereference these fields with !! and throw
 * NullPointerException while they are null. The no-argument createBackupStats opens the manifest
 * and copies file counts, sizes and per-backup-set timestamps into the stats. It resets
 * next-backup times more than two days ahead and closes the manifest in a finally block.
 */
package com.renrilin.backup.manifest.source

import com.renrilin.backup.manifest.AgentManifest
import com.renrilin.backup.manifest.ManifestConfiguration
import com.renrilin.backup.manifest.ManifestManager
import com.renrilin.backup.save.BackupClientStats
import com.renrilin.exception.DebugException
import com.renrilin.io.path.FileId
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.throttle.IThrottlerInstance
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Manages client manifest information on a per-client host basis.
 */
class SourceManifestManager(config: ManifestConfiguration, throttler: IThrottlerInstance) :
    ManifestManager(config, throttler) {
    /**
     * Null until createManifest assigns it.
     */
    private var manifest: SourceManifest? = null
    /**
     * Null until createBackupStats(sourceId, targetId) assigns it, so getStats can return null
     * before then.
     */
    private var stats: BackupClientStats? = null

    override fun createManifest() {
        this.manifest = SourceManifest(this)
    }

    override fun getManifest(): SourceManifest {
        return this.manifest!!
    }

    override fun getStats(): BackupClientStats? {
        return this.stats
    }

    @Throws(IOException::class)
    override fun removeBackupFile(
        fileId: FileId?, reason: AgentManifest.RemoveBackupFileReason
    ) {
        // Throws NullPointerException if createManifest has not run.
        manifest!!.removeBackupFile(fileId, reason)
    }

    @Throws(IOException::class)
    override fun createProps(propsFile: File?): SourceArchiveProperties? {
        return SourceArchiveProperties(propsFile)
    }

    override fun createBackupStats(sourceId: Long, targetId: Long) {
        stats = BackupClientStats(sourceId, targetId)
    }

    /**
     * Get the archive properties object. Note that the base class getProperties returns 'BackupArchiveProperties.'
     * OverridingMethodsMustInvokeSuper: Overriding method should call
     * 'super.getProperties'
     */
    @Throws(IOException::class)
    override fun getProperties(): SourceArchiveProperties {
        // Unchecked cast of the base result; any other properties type raises ClassCastException.
        return super.getProperties() as SourceArchiveProperties
    }

    override fun getPropertiesWithoutInitializing(): SourceArchiveProperties? {
        return super.getPropertiesWithoutInitializing() as SourceArchiveProperties?
    }

    /**
     * Returns the current stats unchanged when the manager is not initialized or no manifest
     * opens. IOExceptions are logged rather than thrown, so callers may receive partly refreshed
     * stats.
     */
    @Synchronized
    override fun createBackupStats(): BackupClientStats? {
        if (!isInitializedWithoutConfirming) {
            return getStats()  // Return incomplete stats
        }
        val manifest: AgentManifest? = this.openManifest()
        if (manifest == null) {
            return getStats()
        }
        try {
            manifest.fileManifest.initStats(false)
            stats!!.numFilesBackedUp = manifest.fileManifest.numSavedFiles
            val p = properties
            stats!!.lastBackupTimestamp = p.lastBackupTimestamp
            stats!!.lastCompletedBackupTimestamp = p.lastCompletedBackupTimestamp
            stats!!.manifestSize = totalManifestSize
            stats!!.compactStats = p.reportCompactStats
            val bcs = stats!!
            for (fts in bcs.allFileTodoStats) {
                val setId = fts.backupSetId!!
                var nextBackupTimestamp = p.getNextBackupTimestamp(setId)
                // With now = 1,000,000 ms the limit is 1,000,000 + 172,800,000 = 173,800,000, so a
                // stored value of 200,000,000 is reset.
                if (nextBackupTimestamp > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2)) {
                    // A next backup time more than two days ahead is treated as invalid and reset
                    log.warn(msg("Resetting INVALID nextBackupTimestamp=" + nextBackupTimestamp + ", backupSetId=" + setId))
                    nextBackupTimestamp = -1L
                    p.setNextBackupTimestamp(setId, nextBackupTimestamp)
                    // Persisted at once so the -1 reset is kept after this call.
                    p.store()
                }
                fts.nextBackupTimestamp = nextBackupTimestamp
                val lastBackupTimestamp = p.getLastBackupTimestamp(setId)
                fts.lastBackupTimestamp = lastBackupTimestamp
                val lastCompletedBackupTimestamp = p.getLastCompletedBackupTimestamp(setId)
                fts.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp
                val resumeTimestamp = p.getResumeTimestamp(setId)
                fts.resumeTime = resumeTimestamp
            }
            stats!!.remoteManifestSize = p.remoteManifestSize
        } catch (e: IOException) {
            val d = DebugException(msg("Problem during initStats() $e"), e)
            log.warn(d.message, d)
        } finally {
            // Runs on success, on a logged IOException and on any other exception.
            closeManifest(manifest)
        }
        return stats
    }

    /**
     * Opens the Manifest for this ClientHost.
     */
    @Synchronized
    override fun openManifest(): SourceManifest {
        // Returns the field rather than the base result and throws NullPointerException if
        // createManifest never set it.
        super.openManifest()
        return manifest!!
    }

    companion object {
        /**
         * Shared by every instance through the companion object.
         */
        val log: Logger = LoggerFactory.getLogger(SourceManifestManager::class.java)
    }
}
