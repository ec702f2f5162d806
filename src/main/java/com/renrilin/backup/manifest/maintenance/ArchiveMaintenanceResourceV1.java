/*
 * Adapts one backup entity to the maintenance resource interface and routes each call by whether
 * the entity is a backup client. Client entities are cast to BackupClientV1 for cache statistics,
 * validation requests and retries. Other entities are cast to IBackupServer for free space and
 * backup readiness. Corruption events, key lookups and out-of-space reports go to the entity or
 * its backup manager for either kind.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.crypto.CryptoException;

/**
 * Resource used to interact with a client or server backup entity.
 */
public abstract class ArchiveMaintenanceResourceV1 implements IClientArchiveV1MaintenanceResource {

    private final BackupEntityV1 backupEntity;

    public ArchiveMaintenanceResourceV1(BackupEntityV1 backupEntity) {
	this.backupEntity = backupEntity;
    }

    @Override
    public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
	backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, timestamp, numFilesRemoved, numBadBlocks));
    }

    /** {@inheritDoc} */
    @Override
    public IArchiveKey getPrivateKey(DataKeyInfo dataKeyInfo) {
	return backupEntity.getBackupManager().getDataKey(backupEntity, dataKeyInfo);
    }

    /** {@inheritDoc} */
    @Override
    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
	if (backupEntity.isBackupClient()) {
	    // Clients report cache maintenance stats in place of archive maintenance stats.
	    return ((BackupClientV1) backupEntity).getStats().getCacheMaintenanceStats();
	} else {
	    return backupEntity.getStats().getArchiveMaintenanceStats();
	}
    }

    /** {@inheritDoc} */
    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
	if (backupEntity.isBackupClient()) {
	    // Flags the stats as cache before storing them, matching the getter, which reads cache
	    // stats for clients.
	    stats.setCache(true);
	    ((BackupClientV1) backupEntity).setCacheMaintenanceStats(stats);
	} else {
	    backupEntity.setArchiveMaintenanceStats(stats);
	}
    }

    /** {@inheritDoc} */
    @Override
    public void validationNeeded() {
	BackupManager mgr = backupEntity.getBackupManager();
	// Only clients act; for a server this call does nothing. The flag is set before the selector
	// wakes, so it is already in place when the wakeup arrives.
	if (backupEntity.isBackupClient()) {
	    ((BackupClientV1) backupEntity).setValidationNeeded(true);
	    mgr.wakeupSelector(WakeupCode.ValidationNeededMaintenance);
	}
    }

    /** {@inheritDoc} */
    @Override
    public long getEstimatedFreeSpace() {
	// Clients never worry about space.
	if (backupEntity.isBackupClient()) {
	    // Long.MAX_VALUE stands for unlimited space.
	    return Long.MAX_VALUE;
	}
	// A non-client entity is cast to IBackupServer here; an entity that is neither type throws
	// ClassCastException.
	return ((IBackupServer) backupEntity).getEstimatedFreeSpace();
    }

    /** {@inheritDoc} */
    @Override
    public boolean setOutOfSpace(OutOfSpaceStats stats) {
	return backupEntity.setOutOfSpace(stats);
    }

    /** {@inheritDoc} */
    @Override
    public void addForRetry(SecureBackupFile secureBackupFile) throws CryptoException {
	// Only clients queue the file for retry; servers ignore the call.
	if (backupEntity.isBackupClient()) {
	    ((BackupClientV1) backupEntity).addForRetry(secureBackupFile);
	}
    }

    /** {@inheritDoc} */
    @Override
    public void backupReady() {
	// Clients ignore readiness changes; servers are told the MANIFEST_MAINTENANCE reason no longer
	// holds.
	if (!backupEntity.isBackupClient()) {
	    IBackupServer source = (IBackupServer) backupEntity;
	    source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
	}
    }

    /** {@inheritDoc} */
    @Override
    public void backupNotReady() {
	if (!backupEntity.isBackupClient()) {
	    IBackupServer source = (IBackupServer) backupEntity;
	    // Servers record MANIFEST_MAINTENANCE as a reason the backup is not ready; clients ignore
	    // the call.
	    source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
	}
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
	StringBuilder buffer = new StringBuilder();
	// Renders as ArchiveMaintenanceResource[entity], using the entity's own toString.
	buffer.append("ArchiveMaintenanceResource[");
	buffer.append(backupEntity);
	buffer.append("]");
	return buffer.toString();
    }
}
