/*
 * Packs a file manifest entry number, a block manifest validity flag and a block manifest record
 * number as three boxed slots of an object array. Each getter unboxes its slot by a fixed index.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Carries the file manifest entry number, whether the block manifest is valid, and the block manifest record number.
 * 
 */
public final class ReplaceManifestMessage extends ObjectArrayMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 7097662657586360113L;

    private static int FMF_ENTRY_NUM_INDEX = 0;
    private static int BMF_VALID_INDEX = 1;
    private static int BMF_RECORD_NUM_INDEX = 2;

    public ReplaceManifestMessage() {}

    public ReplaceManifestMessage(int fmfEntryNumber, boolean bmfValid, long bmfRecordNumber) {
        // The entry number is boxed as Integer but the record number as Long, so each getter's
        // cast must keep the matching wrapper type or it throws ClassCastException.
        super(new Object[] { new Integer(fmfEntryNumber), new Boolean(bmfValid), new Long(bmfRecordNumber) });
    }

    public int getFmfEntryNumber() {
        return ((Integer) super.get(FMF_ENTRY_NUM_INDEX)).intValue();
    }

    public boolean isBMFValid() {
        return ((Boolean) super.get(BMF_VALID_INDEX)).booleanValue();
    }

    public long getBmfRecordNumber() {
        return ((Long) super.get(BMF_RECORD_NUM_INDEX)).longValue();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
