/*
 * Carries one batch of a backup query's child file versions as a three-slot object array of query
 * data, the serialized version set and a last-batch flag; the getters read those slots back.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetChildrenFileVersionsResultMessage extends ABackupQueryMessage
implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 7341327593800708183L;

    /**
     * Slot positions in the superclass array; slot 0 holds the BackupQueryData.
     */
    private static final int FILE_SET_INDEX = 1;
    private static final int DONE_INDEX = 2;

    
    public GetChildrenFileVersionsResultMessage() {
        super();
    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersions,
            boolean isDone, boolean includeEncPathTypeStruct) {
        // includeEncPathTypeStruct goes straight to the set's toBytes and picks the form stored in
        // slot 1.
        super(new Object[] { backupQueryData, fileVersions.toBytes(includeEncPathTypeStruct), Boolean.valueOf(isDone) });
    }


    public SecureFileVersionSet getFileVersionSet() {
        // A new set is built from slot 1 on each call.
        return new SecureFileVersionSet((Object[]) super.get(FILE_SET_INDEX));
    }


    public boolean isDone() {
        Boolean done = (Boolean) get(DONE_INDEX);
        // With assertions off, a null flag reaches the unboxing below and throws
        // NullPointerException.
        assert (done != null);
        return done.booleanValue();
    }

    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
