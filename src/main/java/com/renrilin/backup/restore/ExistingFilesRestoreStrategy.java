package com.renrilin.backup.restore;

/**
 * User-configurable option determining restore behavior if destination
 * file(s) already exist.
 */
public enum ExistingFilesRestoreStrategy {
    /**
     * UNKNOWN is declared first, so it has ordinal 0; reordering constants changes every ordinal.
     */
    UNKNOWN,
    OVERWRITE_ORIGINAL,
    RENAME_ORIGINAL,
    SKIP_IF_NEWER,
    SKIP_IF_OLDER,
    SKIP_ALL,
}
