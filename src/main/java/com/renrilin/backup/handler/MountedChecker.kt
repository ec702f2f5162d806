package com.renrilin.backup.handler

/**
 * Determines whether the drive or volume containing a path is mounted.
 */
fun interface MountedChecker {
    /** Returns true if the path's containing drive/volume is mounted and accessible. */
    fun isMounted(path: String): Boolean
}
