/*
 * Declares a single check of whether a path is excluded.
 */
package com.renrilin.backup.exclusions

import com.renrilin.io.path.Path

interface NetworkMountPointExclusionService {
    fun isExcluded(path: Path): Boolean
}
