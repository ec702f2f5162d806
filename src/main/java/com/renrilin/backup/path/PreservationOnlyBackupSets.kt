/*
 * Flags a backup set as preservation-only when any agent-managed path contains the marker segment;
 * a null path set yields false.
 */
package com.renrilin.backup.path

import com.renrilin.backup.config.BackupSetConfig

object PreservationOnlyBackupSets {
    /**
     * Matched as a substring anywhere in the path, not only as a whole segment.
     */
    const val MIGRATION_MARKER_SEGMENT = ".cpg-migration-marker"

    @JvmStatic
    fun isPreservationOnly(config: BackupSetConfig): Boolean =
        config.backupPaths.agentManagedPathSet.value?.allPaths?.any { path ->
            path.safePath.contains(MIGRATION_MARKER_SEGMENT)
        } ?: false
}
