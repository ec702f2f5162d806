/*
 * Packages a slice of serialized file-history records for a sync exchange. The sync timestamp sits
 * in slot 0, and the records, entry number, saved-file count and done flag follow in slots 1 to 4.
 * The size estimate is computed once when the message is built and returned unchanged afterwards.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.MessageSizeEstimator;

import java.util.Collection;

public final class BackupFileHistoriesMessage extends ABackupSyncMessage implements
        IBackupServerSyncMessage {

    private static final long serialVersionUID = 6354643440093009785L;
    private static final int BFH = 1;
    private static final int ENTRY_NUM = 2;
    private static final int NUM_FILES = 3;
    private static final int DONE = 4;
    /**
     * Transient, so the estimate is not written with the message; whichever constructor runs sets
     * it.
     */
    private final transient int messageSizeEstimate;

    public BackupFileHistoriesMessage() {
        // No payload is supplied, so only the 16-unit base is reported.
        messageSizeEstimate = 16;
    }

    public BackupFileHistoriesMessage(long syncTimestamp, Collection<byte[]> backupFileHistories, int entryNumber,
            int numSavedFiles, boolean done) {
        super(new Object[]{syncTimestamp, backupFileHistories, entryNumber, numSavedFiles, done});

        // Summed once from the arguments rather than re-read from the array on each call, so later
        // calls cost nothing.
        messageSizeEstimate = 16 + MessageSizeEstimator.sizeOf(syncTimestamp)
                + MessageSizeEstimator.sizeOf(backupFileHistories) + MessageSizeEstimator.sizeOf(entryNumber)
                + MessageSizeEstimator.sizeOf(numSavedFiles) + MessageSizeEstimator.sizeOf(done);
    }

    public Collection<byte[]> getBackupFileHistories() {
        return (Collection<byte[]>) super.get(BFH);
    }

    public int getEntryNumber() {
        return (Integer) super.get(ENTRY_NUM);
    }

    public int getNumSavedFiles() {
        return (Integer) super.get(NUM_FILES);
    }

    public boolean isDone() {
        return (Boolean) super.get(DONE);
    }

    @Override
    public int getMessageSizeEstimate() {
        return messageSizeEstimate;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "@" + hashCode();
    }
}
