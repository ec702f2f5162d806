/*
 * A request for file-history records starting at a given entry number, tagged with the sync
 * timestamp in slot 0.
 */
package com.renrilin.backup.message.manifest.sync;

public final class GetBackupFileHistoriesMessage2
        extends ABackupSyncMessage
        implements IBackupClientSyncMessage {

    private static final long serialVersionUID = -8584440042394486323L;
    /**
     * Slot 1 comes right after the sync timestamp in the constructor's array.
     */
    private static final int ENTRY_NUM = 1;

    public GetBackupFileHistoriesMessage2() {
    }

    public GetBackupFileHistoriesMessage2(long syncTimestamp, int fmfEntryNumber) {
        super(new Object[]{syncTimestamp, fmfEntryNumber});
    }

    /** Returns the starting record number to grab the BFHs from the source's FMF */
    public int getFmfEntryNumber() {
        // Unboxing throws NullPointerException if the slot holds null.
        return (Integer) super.get(ENTRY_NUM);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
