/*
 * Answers with one backup file record for a sync timestamp. The record is stored in slot 1, and
 * its size is estimated on demand from the timestamp and the file.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.messaging.MessageSizeEstimator;

public final class MissingParentNotFoundResponseMessage extends ABackupSyncMessage
        implements IBackupServerSyncMessage {

    private static final long serialVersionUID = -7837476186051159227L;
    private static final int FILE = 1;

    public MissingParentNotFoundResponseMessage() {
    }

    public MissingParentNotFoundResponseMessage(long syncTimestamp, SecureBackupFile backupFile) {
        super(new Object[]{syncTimestamp, backupFile});
    }

    public SecureBackupFile getSecureBackupFile() {
        return (SecureBackupFile) super.get(FILE);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public int getMessageSizeEstimate() {
        // A null array gives the 16-unit base. Otherwise the result is 16 plus the sizes of both
        // values, recomputed on every call.
        return super.getObjectArray() == null
            ? 16
            : 16 + MessageSizeEstimator.sizeOf(this.getSyncTimestamp())
                    + MessageSizeEstimator.sizeOf(this.getSecureBackupFile());
    }
}
