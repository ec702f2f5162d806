/*
 * Factory for backup clients: it gets a destination's context, whether that destination is used
 * for backup, and a shadow file provider, and returns the client.
 */
package com.renrilin.backup;

import com.renrilin.backup.input.IShadowFileProvider;

/**
 * Creates the backup client for one destination (BackupManager.createBackupClient).
 */
public interface IBackupClientFactory {

    IBackupClient create(BackupEntityContext context, boolean isUsingForBackup, IShadowFileProvider vss);
}
