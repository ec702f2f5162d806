/*
 * Names a child file whose parent could not be found, paired with the sync timestamp. Its size is
 * estimated from those two values each time it is asked.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.io.path.FileId;
import com.renrilin.messaging.MessageSizeEstimator;

public final class MissingParentNotFoundMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 4539583775090045812L;
    private static final int FILE_ID = 1;

    public MissingParentNotFoundMessage() {
    }

    public MissingParentNotFoundMessage(long syncTimestamp, FileId childFileId) {
        super(new Object[]{syncTimestamp, childFileId});
    }

    public FileId getChildFileId() {
        return (FileId) super.get(FILE_ID);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public int getMessageSizeEstimate() {
        // With no array there is nothing to read, so only the 16-unit base is returned and neither
        // getter is called.
        if (this.getObjectArray() == null) {
            return 16;
        }
        return 16 + MessageSizeEstimator.sizeOf(this.getSyncTimestamp())
                + MessageSizeEstimator.sizeOf(this.getChildFileId());
    }
}
