/*
 * Requests block manifest data for a record number, which is stored as the single long of a
 * LongMessage and read back unchanged by getRecordNumber.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.LongMessage;

/**
 * Requests block manifest data for a record number.
 * 
 */
public final class GetBlockManifestMessage extends LongMessage implements IBackupSourceSyncMessage {

    private static final long serialVersionUID = 7289402115626225581L;

    public GetBlockManifestMessage() {}

    public GetBlockManifestMessage(long recordNumber) {
        super(recordNumber);
    }

    public long getRecordNumber() {
        return super.getValue();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
