/*
 * A request that names a block-manifest record number to continue from, stored after the sync
 * timestamp in the inherited array.
 */
package com.renrilin.backup.message.manifest.sync;

public final class GetBlockManifestMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 7289402115626225581L;
    private static final int RECORD_NUM = 1;

    public GetBlockManifestMessage() {
    }

    public GetBlockManifestMessage(long syncTimestamp, long recordNumber) {
        // The record number is boxed as a Long, which matches the cast in getRecordNumber.
        super(new Object[]{syncTimestamp, recordNumber});
    }

    /** @return next record in BM that client will request */
    public long getRecordNumber() {
        return (Long) super.get(RECORD_NUM);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
