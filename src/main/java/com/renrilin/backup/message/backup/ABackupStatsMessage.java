/*
 * Carries a BackupStats object through the ObjectMessage base; getBackupStats reads it back with a
 * cast.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.messaging.message.ObjectMessage;

public abstract class ABackupStatsMessage extends ObjectMessage implements IBackupMessage {

    private static final long serialVersionUID = -9058243475368545166L;

    /**
     * Computed once in the constructor as 16 plus the stats size, or just 16 with no stats, so
     * later changes to the stats object are not reflected.
     */
    private final transient int messageSizeEstimate;

    public ABackupStatsMessage() {
        super();
        messageSizeEstimate = 16;
    }

    public ABackupStatsMessage(final BackupStats backupStats) {
        super(backupStats);
        messageSizeEstimate = 16
                + MessageSizeEstimator.sizeOf(getBackupStats());
    }

    public BackupStats getBackupStats() {
        return (BackupStats) super.getObject();
    }

    @Override
    public int getMessageSizeEstimate() {
        return messageSizeEstimate;
    }

}
