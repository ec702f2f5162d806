package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

import java.util.Collection;

/**
 * Request the server-side state to search file versions for matching id(s)
 * in a given backup set 
 */
public final class SearchFileVersionsMessage2 extends ABackupQueryMessage implements
        ISecureBackupClientMessage {

    /**
     * This serialVersionUID is also the remote id, which keeps this message apart from
     * SearchFileVersionsMessage despite the identical layout.
     */
    private static final long serialVersionUID = 3635557427367688658L;

    /**
     * Slot 0 is the BackupQueryData, slot 1 the id collection, slot 2 the done flag.
     */
    private static final int FILE_IDS_INDEX = 1;
    private static final int DONE = 2;

    /**
     * Required for serialization
     */
    public SearchFileVersionsMessage2() {
        super();
    }
    
    /**
     * Last message should be done==true
     */
    public SearchFileVersionsMessage2(BackupQueryData backupQueryData, Collection<FileId> fileIds, boolean done) {
        super(new Object[] { backupQueryData, fileIds, Boolean.valueOf(done) });
    }


    public Collection<FileId> getFileIds() {
        return (Collection<FileId>) super.get(FILE_IDS_INDEX);
    }
    
    
    /**
     * Unboxes the stored flag, so a null in slot 2 throws NullPointerException.
     */
    public boolean isDone() {
        return (Boolean) super.get(DONE);
    }

    
    public long getRemoteId() {
        return serialVersionUID;
    }
}
