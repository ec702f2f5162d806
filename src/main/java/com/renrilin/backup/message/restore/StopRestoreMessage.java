/*
 * Carries one flag from the client to the destination: isCancelled tells a user's cancel from a
 * plain stop, and the remote id is the serialVersionUID constant.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

/**
 * The backup client asks the destination to stop the restore it pushes; cancelled tells a user's cancel from a stop.
 */
public final class StopRestoreMessage extends ABackupMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = -6030335018410526139L;

    private boolean cancelled;

    /** Required for deserialization. */
    public StopRestoreMessage() {
    }

    /**
     * With the no-argument constructor, cancelled keeps Java's default of false, which reads the
     * same as a plain stop.
     */
    public StopRestoreMessage(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
