/*
 * Sends the checksum of the last known transaction as the only slot of an object array.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.message.ObjectArrayMessage;

public final class SyncTransactionLogMessage extends ObjectArrayMessage implements IBackupSourceSyncMessage {

    private static final long serialVersionUID = -621901627331996046L;

    /**
     * Index of the checksum slot in the one-element array built by the constructor and read by
     * getLastTxChecksum.
     */
    private static int LAST_TX_CHECKSUM_INDEX = 0;

    public SyncTransactionLogMessage() {}

    public SyncTransactionLogMessage(MD5Value lastTxChecksum) {
        super(new Object[] { lastTxChecksum });
    }

    public MD5Value getLastTxChecksum() {
        return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
