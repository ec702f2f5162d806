/*
 * Pairs the original query data with the VersionSet found for it. Slot 0 holds the query and slot
 * 1 holds the result, and the constructor and the getter must agree on those positions.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Answers a GetAllVersionsMessage with the versions of the file.
 */
public final class GetAllVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 5750259327921006926L;

    /**
     * Slot 1 comes after the query data in slot 0 that the base class reads.
     */
    private static final int RESULT_INDEX = 1;

    /** Required for deserialization. */
    public GetAllVersionsResultMessage() {
        super();
    }

    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet result) {
        // The query is sent back with the answer, so the client can match the reply to its
        // request.
        super(new Object[] { backupQueryData, result });
    }

    public VersionSet getVersionSet() {
        // The cast throws if slot 1 holds something other than a VersionSet.
        return (VersionSet) super.get(RESULT_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
