/*
 * Declares one check: whether a path is excluded within a given backup set.
 */
package com.renrilin.backup.exclusions

import com.renrilin.io.path.Path
import com.renrilin.keys.BackupSetId

interface SourceCodeExclusionService {
    fun isExcluded(path: Path, backupSetId: BackupSetId): Boolean
}
