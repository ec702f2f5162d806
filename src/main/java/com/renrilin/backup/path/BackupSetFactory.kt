/*
 * Declares a single factory method that builds a BackupSet from a resource, its config, system and
 * host exclude pattern lists, a scan proxy, two exclusion services and a volume watcher. Every
 * parameter is nullable.
 */
package com.renrilin.backup.path

import com.renrilin.backup.IScanProxy
import com.renrilin.backup.config.BackupSetConfig
import com.renrilin.backup.exclusions.NetworkMountPointExclusionService
import com.renrilin.backup.exclusions.SourceCodeExclusionService
import com.renrilin.config.item.PatternListConfigItem
import com.renrilin.os.VolumeWatcher

interface BackupSetFactory {
    fun createBackupSet(
            rsrc: IBackupSetResource?,
            config: BackupSetConfig?,
            systemExcludes: PatternListConfigItem?,
            hostSystemExcludes: PatternListConfigItem?,
            scanProxy: IScanProxy?,
            sourceCodeExclusionService: SourceCodeExclusionService?,
            networkMountPointExclusionService: NetworkMountPointExclusionService?,
            volumeWatcher: VolumeWatcher?
    ): BackupSet
}
