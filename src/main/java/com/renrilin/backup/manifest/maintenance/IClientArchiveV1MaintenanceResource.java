/*
 * Declares the services a client archive maintenance run calls back into. They cover the manifest
 * manager, the private key for a given data key, reading and replacing maintenance statistics, and
 * reporting that validation is needed or that a block is corrupt. They also cover estimated free
 * space and out-of-space state, queuing a backup file for retry, and marking backup as ready or
 * not ready.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.crypto.CryptoException;

public interface IClientArchiveV1MaintenanceResource {
    public ManifestManager getManifestManager();

    public IArchiveKey getPrivateKey(DataKeyInfo dataKeyInfo);

    public ArchiveMaintenanceStats getArchiveMaintenanceStats();

    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

    public void validationNeeded();

    /**
     * A corrupt block is identified by its file id, its block number and the timestamp of the
     * block set it belongs to.
     */
    public void corruptionDetected(long fileId, int blockNumber, long blocksTimestamp);

    public long getEstimatedFreeSpace();

    public boolean setOutOfSpace(OutOfSpaceStats restartOOSState);

    public void addForRetry(SecureBackupFile backupFile) throws CryptoException;

    public void backupReady();

    public void backupNotReady();
}
