/*
 * Returns one batch of search results as a three-slot object array: query data, the serialized
 * file version set and a flag marking the final batch.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class SearchFileVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 1503919696780853235L;

    private static final int FILE_SET_INDEX = 1;
    private static final int DONE = 2;

    
    public SearchFileVersionsResultMessage() {
        super();
    }

    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersions,
            boolean isDone, boolean includeEncPathTypeStruct) {
        // includeEncPathTypeStruct is passed to the set's toBytes and selects the form kept in
        // slot 1.
        super(new Object[] { backupQueryData, fileVersions.toBytes(includeEncPathTypeStruct), Boolean.valueOf(isDone) });
    }

    
    public SecureFileVersionSet getFileVersionSet() {
        // Builds a new set from slot 1 on every call.
        return new SecureFileVersionSet((Object[]) super.get(FILE_SET_INDEX));
    }


    public boolean isDone() {
        // Unboxes directly, so a missing flag throws NullPointerException.
        return (Boolean) super.get(DONE);
    }

    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
