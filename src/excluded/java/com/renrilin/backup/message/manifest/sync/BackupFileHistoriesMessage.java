package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.utils.LangUtils;

import java.util.Collection;

/**
 * This contains an object array of several message pieces. The first piece is the actual BackupFileHistories bytes.
 * The second item is the entry number of this batch. The third item is the number of saved files. The fourth item
 * tells whether this is the last batch.
 * 
 */
public final class BackupFileHistoriesMessage extends ObjectArrayMessage implements IBackupTargetSyncMessage {

    private static final long serialVersionUID = 6354643440093009785L;

    /**
     * These positions must match the array order built in the constructor. Each getter casts its
     * slot to a fixed type.
     */
    private static int BFH_INDEX = 0;
    private static int ENTRY_NUM_INDEX = 1;
    private static int NUM_FILES_INDEX = 2;
    private static int DONE_INDEX = 3;

    public BackupFileHistoriesMessage() {}

    public BackupFileHistoriesMessage(Collection<byte[]> backupFileHistories, int entryNumber, int numSavedFiles,
                    boolean done) {
        // The counts and flag are boxed as Integer and Boolean; the getters unbox exactly those
        // types.
        super(new Object[] {backupFileHistories, new Integer(entryNumber), new Integer(numSavedFiles),
                        new Boolean(done)});
    }

    public Collection<byte[]> getBackupFileHistories() {
        return (Collection<byte[]>) super.get(BFH_INDEX);
    }

    public int getEntryNumber() {
        return ((Integer) super.get(ENTRY_NUM_INDEX)).intValue();
    }

    public int getNumSavedFiles() {
        return ((Integer) super.get(NUM_FILES_INDEX)).intValue();
    }

    public boolean isDone() {
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints only the class short name and hash code, so the history bytes never appear in the
        // output.
        return LangUtils.getClassShortName(getClass()) + "@" + hashCode();
    }
}
