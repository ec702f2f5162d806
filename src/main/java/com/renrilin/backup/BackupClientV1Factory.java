/*
 * Stateless: each create call builds a new BackupClientV1 and passes its three arguments straight
 * through.
 */
package com.renrilin.backup;

import com.renrilin.backup.input.IShadowFileProvider;

/**
 * The backup client factory the program hands to its backup manager (BackupManagerContext): each destination gets a
 * V1 backup client.
 */
public class BackupClientV1Factory implements IBackupClientFactory {

    @Override
    public IBackupClient create(BackupEntityContext context, boolean isUsingForBackup, IShadowFileProvider vss) {
        return new BackupClientV1(context, isUsingForBackup, vss);
    }
}
