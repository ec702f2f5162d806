/*
 * Lets callers reach the V1 client behind any client that exposes one.
 */
package com.renrilin.backup;

/**
 * A backup client that is, or holds, a V1 backup client (BackupManager.getBackupClientV1 asks for it).
 */
public interface IBackupClientV1Provider {

    BackupClientV1 getBackupClientV1();
}
