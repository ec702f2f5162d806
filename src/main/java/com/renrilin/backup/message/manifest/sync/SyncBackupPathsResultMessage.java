/*
 * Carries one backup paths last-modified time in the object array held by the base class. The
 * constructor boxes it into that array and the getter casts the same slot back to a long.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;

public final class SyncBackupPathsResultMessage extends ObjectArrayMessage implements IBackupServerSyncMessage {

    private static final long serialVersionUID = -8573519890720557744L;

    private static int BACKUP_PATHS_LAST_MOD = 0;

    public SyncBackupPathsResultMessage() {}

    /**
     * The only payload is the backup paths last-modified time, boxed as a Long in slot 0.
     */
    public SyncBackupPathsResultMessage(long backupPathsLastModified) {
        super(new Object[] { new Long(backupPathsLastModified) });
    }

    public long getBackupPathsLastModified() {
        return ((Long) super.get(BACKUP_PATHS_LAST_MOD)).longValue();
    }

    /**
     * Returns serialVersionUID as the remote id, so the two change together.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
