/*
 * Names, by id alone, the source whose archive the destination should migrate. The value is set
 * once in the constructor and only read afterwards. The message carries no target form.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

/**
 * The backup client asks the destination to migrate the archive of the source it names to the current manifest form.
 */
public final class MigrateManifestMessage extends ABackupMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = -2868402115617553470L;

    private long sourceId;

    /** Required for deserialization. */
    public MigrateManifestMessage() {
    }

    /**
     * The id comes from the caller, and nothing here checks it against the sender.
     */
    public MigrateManifestMessage(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Appends the id directly to the superclass text.
        return super.toString() + "sourceId=" + sourceId;
    }
}
