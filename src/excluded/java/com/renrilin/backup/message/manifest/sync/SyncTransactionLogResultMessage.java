/*
 * Answers a transaction log sync with three slots: the last transaction checksum, a list of
 * transactions and a retention policy. Each is read back by casting its slot at a fixed index.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.message.ObjectArrayMessage;

import java.util.List;

public final class SyncTransactionLogResultMessage extends ObjectArrayMessage implements IBackupTargetSyncMessage {

    private static final long serialVersionUID = 1610870625828946442L;

    private static final int LAST_TX_CHECKSUM_INDEX = 0;
    private static final int TXS_INDEX = 1;
    private static final int RETENTION_POLICY_INDEX = 2;

    public SyncTransactionLogResultMessage() {}

    public SyncTransactionLogResultMessage(MD5Value lastTxChecksum, List<Transaction> transactions,
                    RetentionPolicy retentionPolicy) {
        // Slot order must stay in step with the three index constants above, or the getters' casts
        // fail.
        super(new Object[] { lastTxChecksum, transactions, retentionPolicy });
    }

    public MD5Value getLastTxChecksum() {
        return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
    }

    public List<Transaction> getTransactions() {
        // This cast to List<Transaction> is unchecked, so a list with other element types would
        // only fail later, when one of its elements is used as a Transaction.
        return (List<Transaction>) super.get(TXS_INDEX);
    }

    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy) super.get(RETENTION_POLICY_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
