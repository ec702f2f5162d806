/*
 * Holds one chunk of block-manifest bytes for sync, with the last block number, a done flag, the
 * first record number in the chunk and the total record count. These values live in array slots
 * after the sync timestamp at slot 0. The size estimate is fixed when the message is built.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.MessageSizeEstimator;

public final class BlockManifestDataMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {

    private static final long serialVersionUID = 3655318900679768779L;
    /**
     * Slots 1 to 5 follow the constructor's array order: data, lastBlockNum, done, firstRecordNum
     * and totalNumRecords.
     */
    private static final int DATA = 1;
    private static final int LAST_BLOCK_NUM = 2;
    private static final int DONE = 3;
    private static final int FIRST_REC_NUM = 4;
    private static final int TOTAL_NUM_RECORDS = 5;
    private final transient int messageSizeEstimate;

    public BlockManifestDataMessage() {
        messageSizeEstimate = 16;
    }

    public BlockManifestDataMessage(long syncTimestamp, byte[] data, long lastBlockNum, boolean done,
            long firstRecordNum, long totalNumRecords) {
        super(new Object[]{syncTimestamp, data, lastBlockNum, done, firstRecordNum, totalNumRecords});

        // Computed once here, so later writes into the stored byte array are not reflected in the
        // estimate that getMessageSizeEstimate returns.
        messageSizeEstimate = 16
                + MessageSizeEstimator.sizeOf(syncTimestamp)
                + MessageSizeEstimator.sizeOf(data)
                + MessageSizeEstimator.sizeOf(lastBlockNum)
                + MessageSizeEstimator.sizeOf(done)
                + MessageSizeEstimator.sizeOf(firstRecordNum)
                + MessageSizeEstimator.sizeOf(totalNumRecords);
    }

    public byte[] getData() {
        return (byte[]) super.get(DATA);
    }

    public long getLastBlockNumber() {
        return (Long) super.get(LAST_BLOCK_NUM);
    }

    public boolean isDone() {
        return (Boolean) super.get(DONE);
    }

    public long getFirstRecordNum() {
        return (Long) super.get(FIRST_REC_NUM);
    }

    public long getTotalNumberRecords() {
        return (Long) super.get(TOTAL_NUM_RECORDS);
    }

    @Override
    public int getMessageSizeEstimate() {
        return messageSizeEstimate;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
