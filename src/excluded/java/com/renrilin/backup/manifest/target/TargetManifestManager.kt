/*
 * Target-side manifest manager that keeps a TargetManifest and a BackupServerStats in its own
 * fields, filled by the overridden factory hooks createManifest and createBackupStats(sourceId,
 * targetId). Properties come from createProps as TargetArchiveProperties, and the accessors cast
 * the base-class values back to that type. The manifest accessors unwrap with !!, so
 * createManifest must run before getManifest, removeBackupFile or openManifest. The no-argument
 * createBackupStats opens the manifest, refreshes the stats from the file manifest, the archive
 * properties and the data files, then closes it again.
 */
package com.renrilin.backup.manifest.target

import com.renrilin.backup.manifest.AgentManifest
import com.renrilin.backup.manifest.ManifestConfiguration
import com.renrilin.backup.manifest.ManifestManager
import com.renrilin.backup.save.BackupServerStats
import com.renrilin.exception.DebugException
import com.renrilin.io.path.FileId
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.throttle.IThrottlerInstance
import java.io.File
import java.io.IOException

class TargetManifestManager(config: ManifestConfiguration, throttler: IThrottlerInstance) :
        ManifestManager(config, throttler) {

    private var manifest: TargetManifest? = null

    private var stats: BackupServerStats? = null

    override fun createManifest() {
        manifest = TargetManifest(this)
    }

    override fun getStats(): BackupServerStats? {
        return stats
    }

    override fun getManifest(): TargetManifest {
        // Throws NullPointerException if createManifest has not run yet.
        return manifest!!
    }

    @Throws(IOException::class)
    override fun removeBackupFile(fileId: FileId?, reason: AgentManifest.RemoveBackupFileReason) {
        return manifest!!.removeBackupFile(fileId, reason)
    }

    @Throws(IOException::class)
    override fun createProps(propsFile: File?): TargetArchiveProperties? {
        return TargetArchiveProperties(propsFile)
    }

    @Throws(IOException::class)
    override fun getProperties(): TargetArchiveProperties {
        // The cast holds only while the base properties object is the TargetArchiveProperties
        // built by createProps.
        return super.getProperties() as TargetArchiveProperties
    }

    override fun getPropertiesWithoutInitializing(): TargetArchiveProperties? {
        return super.getPropertiesWithoutInitializing() as TargetArchiveProperties?
    }

    override fun createBackupStats(sourceId: Long, targetId: Long) {
        stats = BackupServerStats(sourceId, targetId)
    }

    @Synchronized
    override fun createBackupStats(): BackupServerStats? {
        // When not initialized, the existing stats are returned untouched, and they may still be
        // null; the manifest is never opened on this path.
        if (!isInitializedWithoutConfirming) {
            return getStats()
        }
        val manifest: AgentManifest? = openManifest()
        if (manifest == null) {
            return getStats()
        }
        try {
            manifest.fileManifest.initStats(false)
            // Requires an earlier createBackupStats(sourceId, targetId); a null stats throws
            // NullPointerException, which the IOException handler does not catch, though the
            // finally block still closes the manifest.
            stats!!.numFilesBackedUp = manifest.fileManifest.numSavedFiles
            val p = getProperties()
            stats!!.lastBackupTimestamp = p.lastBackupTimestamp
            stats!!.lastCompletedBackupTimestamp = p.lastCompletedBackupTimestamp
            stats!!.manifestSize = getTotalManifestSize()
            stats!!.compactStats = p.reportCompactStats
            val bss = getStats()
            bss!!.dataSize = getDataFiles().blockDataFileLength
            bss.numFilesScanned = p.numFilesScanned
            bss.numBytesScanned = p.numBytesScanned
            bss.numRemainingFilesToBackup = p.numRemainingFiles
            bss.numRemainingSourceBytes = p.numRemainingBytes
        } catch (e: IOException) {
            val d = DebugException(msg("Problem during initStats() $e"), e)
            log.warn(d.message, d)
        } finally {
            closeManifest(manifest)
        }
        return getStats()
    }

    @Synchronized
    override fun openManifest(): TargetManifest {
        // The base result is discarded; callers get this manager's own TargetManifest field, under
        // the same lock as createBackupStats.
        super.openManifest()
        return manifest!!
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(TargetManifestManager::class.java)
    }
}
