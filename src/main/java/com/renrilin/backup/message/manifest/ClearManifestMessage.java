/*
 * Names the source whose archive should be cleared by its id alone. The id is set once by the
 * constructor and only read afterwards. The answer comes back as a separate result message.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

/**
 * The backup client asks the destination to clear the archive of the source it names.
 */
public final class ClearManifestMessage extends ABackupMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 5237718829136075941L;

    private long sourceId;

    /** Required for deserialization. */
    public ClearManifestMessage() {
    }

    /**
     * The id comes from the caller, and nothing here ties it to the sending client.
     */
    public ClearManifestMessage(long sourceId) {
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
