/*
 * Returns a batch of transactions with a checksum, the current secure path sets, a retention
 * policy and a done flag, all tagged with the sync timestamp. The values are kept by position in
 * the inherited array, and each getter casts its slot back to the expected type.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.SecurePathSet;

import java.util.Collection;
import java.util.List;

public final class SyncTransactionLogResultMessage extends ABackupSyncMessage
        implements IBackupServerSyncMessage {

    private static final long serialVersionUID = 1610870625828946442L;
    /**
     * Slots 1 to 5 mirror the constructor's array order after the timestamp at slot 0. If either
     * side is reordered without the other, getters return the wrong value or throw
     * ClassCastException.
     */
    private static final int LAST_TX_CHECKSUM = 1;
    private static final int TXS = 2;
    private static final int SECURE_PATH_SET = 3;
    private static final int RETENTION_POLICY = 4;
    private static final int DONE = 5;

    public SyncTransactionLogResultMessage() {
    }

    public SyncTransactionLogResultMessage(
            long syncTimestamp,
            MD5Value lastTxChecksum,
            List<ITransaction> transactions,
            Collection<SecurePathSet> securePathSets,
            RetentionPolicy retentionPolicy,
            boolean done) {
        super(new Object[]{syncTimestamp, lastTxChecksum, transactions, securePathSets, retentionPolicy, done});
    }

    /**
     * Returns the MD5 checksum hash that the source should store locally as the most recent checkpoint.
     *
     * @return the most recent MD5 checksum from the target.
     */
    public MD5Value getLastTxChecksum() {
        return (MD5Value) super.get(LAST_TX_CHECKSUM);
    }

    public List<ITransaction> getTransactions() {
        // This cast is unchecked, as is the one in getSecurePathSet, so wrong element types show
        // up only when the elements are used.
        return (List<ITransaction>) super.get(TXS);
    }

    public Collection<SecurePathSet> getSecurePathSet() {
        return (Collection<SecurePathSet>) super.get(SECURE_PATH_SET);
    }

    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy) super.get(RETENTION_POLICY);
    }

    public boolean isDone() {
        return (Boolean) super.get(DONE);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
