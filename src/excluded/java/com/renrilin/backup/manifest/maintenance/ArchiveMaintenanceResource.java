/*
 * Adapts one backup entity to the maintenance job's resource interface by forwarding each call to
 * the entity or to its backup manager. Several calls branch on whether the entity is a backup
 * target. Targets keep their stats in a separate cache slot, report unlimited free space and
 * accept files for retry. Any other entity is cast to a source where source behaviour is needed.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;

/**
 * A pass through to the backup entity that started the maintenance.
 */
public class ArchiveMaintenanceResource implements ArchiveMaintenanceJob.IArchiveMaintenceResource {
    private final BackupEntity backupEntity;

    public ArchiveMaintenanceResource(BackupEntity backupEntity) {
        this.backupEntity = backupEntity;
    }

    public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
        // Packs the timestamp and counts into a CorruptionDetectedEvent whose origin is this same
        // entity.
        backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, timestamp, numFilesRemoved, numBadBlocks));
    }

    public ManifestManager getManifestManager() {
        return backupEntity.getManifestMgr();
    }

    public byte[] getPrivateKey() {
        // The key is fetched from the entity's manager, which is passed the entity to choose the
        // key.
        return backupEntity.getBackupManager().getPrivateKey(backupEntity);
    }

    /**
     * Return true if this is a backup target.
     */
    public boolean isBackupTarget() {
        return backupEntity.isBackupTarget();
    }

    /**
     * Get stats for the maintenance job being handled on the backup entity.
     */
    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        // Targets read from the cache stats slot, matching where setArchiveMaintenanceStats stores
        // them.
        if (backupEntity.isBackupTarget())
            return ((BackupTarget) backupEntity).getCacheMaintenanceStats();
        else
            return backupEntity.getArchiveMaintenanceStats();
    }

    /**
     * Set stats for an active maintenance job.
     */
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        if (backupEntity.isBackupTarget()) {
            // Stats are flagged as cache before storing, so target stats can be told apart from
            // archive stats.
            stats.setCache(true);
            ((BackupTarget) backupEntity).setCacheMaintenanceStats(stats);
        } else
            backupEntity.setArchiveMaintenanceStats(stats);
    }

    public void validationNeeded() {
        TargetBackupManager mgr = backupEntity.getBackupManager();
        // Does nothing unless the entity is a target and its manager is a BackupManager. The
        // wakeup lets the manager act on the new flag.
        if (backupEntity.isBackupTarget() && mgr instanceof BackupManager) {
            ((BackupTarget) backupEntity).setValidationNeeded(true);
            ((BackupManager) mgr).wakeup();
        }
    }

    public long getEstimatedFreeSpace() {
        // Targets report no space limit. Any other entity must be a BackupSource, or the cast
        // fails.
        if (backupEntity.isBackupTarget())
            return Long.MAX_VALUE;
        else
            return ((BackupSource) backupEntity).getEstimatedFreeSpace();
    }

    public boolean setOutOfSpace(OutOfSpaceStats stats) {
        return backupEntity.setOutOfSpace(stats);
    }

    public void addForRetry(SecureBackupFile secureBackupFile) {
        // For non-target entities the file is dropped without notice.
        if (backupEntity.isBackupTarget())
            ((BackupTarget) backupEntity).addForRetry(secureBackupFile);
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ArchiveMaintenanceResource[");
        buffer.append(backupEntity);
        buffer.append("]");
        return buffer.toString();
    }
}
