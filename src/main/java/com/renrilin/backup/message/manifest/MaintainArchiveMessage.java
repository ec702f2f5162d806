package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

/**
 * Carries the source whose archive to maintain and whether maintenance is required now; the receiver calls
 * maintainArchive on the backup server of that source.
 */
public final class MaintainArchiveMessage extends ABackupMessage implements IBackupClientMessage {

    private static final long serialVersionUID = 2195643505465632253L;

    private long sourceId;
    private boolean required;

    /** Required for deserialization. */
    public MaintainArchiveMessage() {
    }

    public MaintainArchiveMessage(long sourceId, boolean required) {
        this.sourceId = sourceId;
        this.required = required;
    }

    public long getSourceId() {
        return sourceId;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
