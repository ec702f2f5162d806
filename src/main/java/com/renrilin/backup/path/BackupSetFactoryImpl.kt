/*
 * Default BackupSetFactory, which constructs a BackupSet directly from the given arguments without
 * checking any of them for null.
 */
package com.renrilin.backup.path

import com.renrilin.backup.IScanProxy
import com.renrilin.backup.config.BackupSetConfig
import com.renrilin.backup.exclusions.NetworkMountPointExclusionService
import com.renrilin.backup.exclusions.SourceCodeExclusionService
import com.renrilin.config.item.PatternListConfigItem
import com.renrilin.os.VolumeWatcher

class BackupSetFactoryImpl : BackupSetFactory {

    override fun createBackupSet(rsrc: IBackupSetResource?, config: BackupSetConfig?, systemExcludes: PatternListConfigItem?,
                                hostSystemExcludes: PatternListConfigItem?, scanProxy: IScanProxy?, sourceCodeExclusionService: SourceCodeExclusionService?,
                                networkMountPointExclusionService: NetworkMountPointExclusionService?, volumeWatcher: VolumeWatcher?): BackupSet {
        // The arguments are passed in declaration order, so the two PatternListConfigItem values
        // must stay in this order: systemExcludes first, then hostSystemExcludes. Swapping them
        // would still compile.
        return BackupSet(rsrc, config, systemExcludes, hostSystemExcludes, scanProxy,
                sourceCodeExclusionService, networkMountPointExclusionService, volumeWatcher)
    }
}
