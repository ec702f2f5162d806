/*
 * A single query: for a backup set id, whether its open files may be read through a shadow copy.
 */
package com.renrilin.backup.input;

/**
 * Tells whether the open files of a backup set may be read through a shadow copy (the set's backupOpenFiles).
 */
public interface IOpenFilesCheckByBackupSet {

    boolean getBackupOpenFilesForBackupSetId(Long backupSetId);
}
