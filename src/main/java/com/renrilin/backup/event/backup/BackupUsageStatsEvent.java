/*
 * Pairs an entity with a BackupUsageStats snapshot and a flag for whether it is to be forwarded
 * further.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.save.BackupUsageStats;

/**
 * Carries the usage stats of a backup pair; a client marks whether they are to go on to the authority.
 */
public class BackupUsageStatsEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    private final BackupUsageStats backupUsageStats;
    private final boolean sendToAuthority;

    public BackupUsageStatsEvent(IBackupEntity backupEntity, BackupUsageStats backupUsageStats) {
        // The two-argument form sets sendToAuthority to false, so only a caller that passes true
        // asks for the stats to be forwarded.
        this(backupEntity, backupUsageStats, false);
    }

    public BackupUsageStatsEvent(IBackupEntity backupEntity, BackupUsageStats backupUsageStats,
            boolean sendToAuthority) {
        super(backupEntity);
        this.backupUsageStats = backupUsageStats;
        this.sendToAuthority = sendToAuthority;
    }

    public BackupUsageStats getBackupUsageStats() {
        return backupUsageStats;
    }

    public boolean isSendToAuthority() {
        return sendToAuthority;
    }
}
