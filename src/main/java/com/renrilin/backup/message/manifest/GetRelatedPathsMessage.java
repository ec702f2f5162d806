/*
 * Holds only the id of the related source whose paths are wanted. The request carries no paths,
 * since the paths come back in separate messages. The id is set once and only read afterwards.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

/**
 * The backup client asks the destination for the backed-up paths of a related source (another computer of the same
 * owner), so that it can search them; the destination answers with RelatedPathsDataMessage chunks.
 */
public final class GetRelatedPathsMessage extends ABackupMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 4718259610039451723L;

    private long sourceId;

    /** Required for deserialization. */
    public GetRelatedPathsMessage() {
    }

    /**
     * The id names the related source, not the sender, and no id of the sending client is stored
     * here.
     */
    public GetRelatedPathsMessage(long sourceId) {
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
