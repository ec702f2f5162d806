/*
 * A secured request with the same payload as GetChildrenFileVersionsMessage, a one-slot array
 * holding the query data. Its remote id differs from that class's by one, and that id is all that
 * separates the two requests.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks the destination for the file versions in the folder the query names, as of its timestamp; the destination answers with the
 * encrypted path structure of each version (GetChildrenFileVersionsResultMessage built for the "2" requests).
 */
public final class GetChildrenFileVersionsMessage2 extends ABackupQueryMessage implements ISecureBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = -3969074688624766502L;

    /** Required for deserialization. */
    public GetChildrenFileVersionsMessage2() {
        super();
    }

    /**
     * The payload layout is the same as the first request's, so only the class and its id set the
     * form of the answer.
     */
    public GetChildrenFileVersionsMessage2(BackupQueryData backupQueryData) {
        super(new Object[] { backupQueryData });
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
