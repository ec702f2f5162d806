/*
 * Picks, per restore, between two permission sources for the files it writes.
 */
package com.renrilin.backup.restore;

/**
 * The permissions a restored file gets: ORIGINAL, those saved with the file; CURRENT, those of the user the job
 * restores for (the job's owner and group).
 */
public enum FilePermissionsRestoreStrategy {
    ORIGINAL,
    CURRENT
}
