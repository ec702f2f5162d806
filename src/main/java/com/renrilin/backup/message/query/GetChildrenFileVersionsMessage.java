/*
 * A secured request whose array holds only the query data. The folder and the timestamp are inside
 * that query, and this class adds nothing else.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks the destination for the file versions in the folder the query names, as of its timestamp.
 */
public final class GetChildrenFileVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = -3969074688624766501L;

    /** Required for deserialization. */
    public GetChildrenFileVersionsMessage() {
        super();
    }

    /**
     * A one-element array, so slot 0 is the query and there is no result slot.
     */
    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
        super(new Object[] { backupQueryData });
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
