package com.renrilin.backup.handler

/**
 * Lightweight, infallible directory-existence check for restore routing decisions.
 *
 *
 * Returns `true` when the path exists as a directory, `false` otherwise
 * (including ACL-denied or unmounted lookups).
 */
fun interface DirExistsChecker {
    /**
     * False does not tell a missing path from an inaccessible one.
     */
    fun exists(path: String): Boolean
}
