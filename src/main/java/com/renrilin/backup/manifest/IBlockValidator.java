/*
 * Validates a block of backup data and returns a Result; duplicate candidates are collected with
 * addDupCandidate and reported against archive properties with reportDupCheck.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.save.BackupData;

import java.io.IOException;

/**
 * Validate block against archive and/or restored file.
 */
public interface IBlockValidator {
    enum Result {
        OK, BACKUP_CHECKSUM_FAILED, SOURCE_CHECKSUM_FAILED, RESTORE_FAILED
    }

    Result validate(BackupData backupData) throws IOException;

    void addDupCandidate(BackupBlock block);

    void reportDupCheck(ITargetArchiveProperties archiveProperties);
}
