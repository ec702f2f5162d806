/*
 * Sends the backup path sets and retention policy for a sync timestamp, with an optional sum of
 * last-modified values. The four values are stored in constructor order, timestamp first.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.SecurePathSet;

import java.util.Collection;

public final class SyncBackupPathsMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 1681039057963872300L;
    private static final int LAST_MODIFIED_SUM = 1;
    private static final int PATH_SET = 2;
    private static final int RETENTION_POLICY = 3;

    public SyncBackupPathsMessage() {

    }

    /**
     * lastModifiedSum is a boxed Long, so null can be stored.
     */
    public SyncBackupPathsMessage(long syncTimestamp, Long lastModifiedSum, Collection<SecurePathSet> backupPaths,
            RetentionPolicy retentionPolicy) {
        super(new Object[]{syncTimestamp, lastModifiedSum, backupPaths, retentionPolicy});
    }

    /**
     * Returns the boxed value without unboxing, so a stored null reaches the caller instead of
     * throwing here.
     */
    public Long getLastModifiedSum() {
        return (Long) (super.get(LAST_MODIFIED_SUM));
    }

    @SuppressWarnings("unchecked")
    public Collection<SecurePathSet> getBackupPaths() {
        return (Collection<SecurePathSet>) super.get(PATH_SET);
    }

    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy) super.get(RETENTION_POLICY);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
