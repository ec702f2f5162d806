/*
 * Client-to-server wrapper for a BackupUsageStats whose byte layout is defined entirely by that
 * class. toBytes returns its toBytes output, and fromBytes hands a buffer over the received array
 * to its constructor.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.messaging.MessageSizeEstimator;

import java.nio.ByteBuffer;

/**
 * Sent from the client to the server to indicate how much data the client has backed up thus far on the host machine it
 * resides.
 */
public class BackupUsageStatsMessage extends ABackupMessage implements IBackupClientMessage {

    private static final long serialVersionUID = -2470035048840051086L;
    private BackupUsageStats backupUsageStats;

    /** empty constructor for deserialization **/
    public BackupUsageStatsMessage() {
    }

    public BackupUsageStatsMessage(final BackupUsageStats stats) {
        backupUsageStats = stats;
    }

    public BackupUsageStats getBackupUsageStats() {
        return backupUsageStats;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Wrapping does not copy the array, so the stats are read directly from the received
        // bytes.
        backupUsageStats = new BackupUsageStats(ByteBuffer.wrap(bytes));
    }

    @Override
    public byte[] toBytes() {
        return backupUsageStats.toBytes();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public int getMessageSizeEstimate() {
        // The estimate is 16 plus the estimator's size for the stats object.
        return 16
                + (MessageSizeEstimator.sizeOf(backupUsageStats));
    }

}
