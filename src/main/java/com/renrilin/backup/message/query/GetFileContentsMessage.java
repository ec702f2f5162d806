/*
 * A secured request whose array holds only the query data naming the folder. The class carries no
 * result slot and adds nothing beyond the query.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks the destination to count the contents of the folder the query names.
 */
public final class GetFileContentsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 5750934008906943774L;

    /** Required for deserialization. */
    public GetFileContentsMessage() {
        super();
    }

    /**
     * A one-element array, so slot 0 is the query.
     */
    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        super(new Object[] { backupQueryData });
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
