/*
 * A request whose array holds only the query data, at slot 0. The class marks it as a secured
 * client message and carries no result slot.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks the destination for all versions of the file the query names.
 */
public final class GetAllVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 1351329080387298768L;

    /** Required for deserialization. */
    public GetAllVersionsMessage() {
        super();
    }

    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        // A one-element array, so slot 0 is the query and nothing else.
        super(new Object[] { backupQueryData });
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
