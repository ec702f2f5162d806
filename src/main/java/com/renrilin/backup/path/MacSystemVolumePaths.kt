package com.renrilin.backup.path

object MacSystemVolumePaths {
    const val SYSTEM_VOLUMES = "/System/Volumes/"

    /**
     * Returns true when [safePath] is exactly the /System/Volumes root (without its trailing slash) or lies
     * beneath /System/Volumes/. Caller is responsible for OS gating.
     */
    @JvmStatic
    fun isFirmlinkAliasRoot(safePath: String): Boolean {
        // Matches "/System/Volumes" exactly or anything below "/System/Volumes/", but never a
        // sibling like "/System/VolumesX".
        return safePath == SYSTEM_VOLUMES.trimEnd('/') || safePath.startsWith(SYSTEM_VOLUMES)
    }
}
