/*
 * Sends a backup path set together with its retention policy as a two-slot object array, and reads
 * each back by casting its slot at a fixed index.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.messaging.message.ObjectArrayMessage;

public final class SyncBackupPathsMessage extends ObjectArrayMessage implements IBackupSourceSyncMessage {

    private static final long serialVersionUID = 1681039057963872300L;

    private static final int PATH_SET_INDEX = 0;
    private static final int RETENTION_POLICY_INDEX = 1;

    public SyncBackupPathsMessage() {}

    public SyncBackupPathsMessage(SecurePathSet backupPaths, RetentionPolicy retentionPolicy) {
        // The order here must match PATH_SET_INDEX and RETENTION_POLICY_INDEX. With a swapped
        // order, each getter would throw ClassCastException on a non-null value.
        super(new Object[] { backupPaths, retentionPolicy });
    }

    public SecurePathSet getBackupPaths() {
        return (SecurePathSet) super.get(PATH_SET_INDEX);
    }

    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy) super.get(RETENTION_POLICY_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
