/*
 * A message with no fields that a client sends: the no-argument constructor lets deserialization
 * create it, and its only behavior is reporting its serialVersionUID as the remote id.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

/**
 * An older client's request to restore hard-linked files; the destination no longer supports it and only logs it.
 */
public final class RestoreHardlinkedMessage extends ABackupMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 2716478860125935077L;

    /** Required for deserialization. */
    public RestoreHardlinkedMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
