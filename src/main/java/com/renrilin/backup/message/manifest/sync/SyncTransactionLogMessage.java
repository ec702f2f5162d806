package com.renrilin.backup.message.manifest.sync;

import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.MessageSizeEstimator;

public final class SyncTransactionLogMessage extends ABackupSyncMessage
        implements IBackupClientSyncMessage {

    private static final long serialVersionUID = -621901627331996046L;
    /**
     * Index 1 follows the sync timestamp at slot 0.
     */
    private static final int LAST_TX_CHECKSUM = 1;

    public SyncTransactionLogMessage() {
    }

    public SyncTransactionLogMessage(long syncTimestamp, MD5Value lastTxChecksum) {
        super(new Object[]{syncTimestamp, lastTxChecksum});
    }

    /**
     * Returns the most recent MD5 checksum hash that was sent from the target back to the source
     *
     * @return the most recent MD5 checksum from the target.
     */
    public MD5Value getLastTxChecksum() {
        return (MD5Value) super.get(LAST_TX_CHECKSUM);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public int getMessageSizeEstimate() {
        // With no array set, only the base 16 is counted. Otherwise the timestamp and checksum
        // estimates are added on every call.
        if (this.getObjectArray() == null) {
            return 16;
        }
        return 16 + MessageSizeEstimator.sizeOf(this.getSyncTimestamp())
                + MessageSizeEstimator.sizeOf(this.getLastTxChecksum());
    }
}
