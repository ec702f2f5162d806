/*
 * shouldCheck turns the chosen mode into a yes or no for one file, given only whether that file is
 * a directory.
 */
package com.renrilin.backup.util;

/**
 * Whether a file check also compares the metadata of files whose content did not change: a full scan that looks for
 * deletes checks all, a plain scan none, a watched change files only (directories change metadata as their
 * children come and go).
 */
public enum MetadataConfig {
    CHECK_ALL,
    SKIP_ALL,
    SKIP_DIRECTORIES;

    public boolean shouldCheck(boolean directory) {
        switch (this) {
            case CHECK_ALL:
                return true;
            case SKIP_DIRECTORIES:
                // Example: SKIP_DIRECTORIES gives false for a directory and true for a regular
                // file.
                return !directory;
            default:
                return false;
        }
    }
}
