/*
 * Pairs the original query data with a FileContents count. Slot 0 holds the query and slot 1 holds
 * the result, so the constructor and the getter must keep the same positions.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Answers a GetFileContentsMessage with the count of the folder's contents (sent again as the count grows).
 */
public final class GetFileContentsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = -782725776287038667L;

    /**
     * Slot 1 comes after the query data in slot 0 that the base class reads.
     */
    private static final int RESULT_INDEX = 1;

    /** Required for deserialization. */
    public GetFileContentsResultMessage() {
        super();
    }

    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents result) {
        // The query travels back with each count, so the client can tell which request a result
        // answers.
        super(new Object[] { backupQueryData, result });
    }

    public FileContents getFileContents() {
        // The cast throws if slot 1 holds something other than FileContents.
        return (FileContents) super.get(RESULT_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
