/*
 * Carries one batch of block manifest bytes as a five-slot object array: the data, the last block
 * number, a done flag, the first record number and the total record count. Each getter casts its
 * slot back by a fixed index.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;

public final class BlockManifestDataMessage extends ObjectArrayMessage implements IBackupTargetSyncMessage {

    private static final long serialVersionUID = 3655318900679768779L;

    private static int DATA_INDEX = 0;
    private static int LAST_BLOCK_NUM_INDEX = 1;
    private static int DONE_INDEX = 2;
    private static int FIRST_REC_NUM_INDEX = 3;
    private static int TOTAL_NUM_RECORDS_INDEX = 4;

    public BlockManifestDataMessage() {}

    public BlockManifestDataMessage(byte[] data, long lastBlockNum, boolean done, long firstRecordNum,
                    long totalNumRecords) {
        // Primitives are boxed so that the getters' casts to Long and Boolean succeed. Slot order
        // must follow the index constants above.
        super(new Object[] { data, new Long(lastBlockNum), new Boolean(done), new Long(firstRecordNum),
                        new Long(totalNumRecords) });
    }

    public byte[] getData() {
        return (byte[]) super.get(DATA_INDEX);
    }

    public long getLastBlockNumber() {
        return ((Long) super.get(LAST_BLOCK_NUM_INDEX)).longValue();
    }

    public boolean isDone() {
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }

    public long getFirstRecordNum() {
        return ((Long) super.get(FIRST_REC_NUM_INDEX)).longValue();
    }

    public long getTotalNumberRecords() {
        return ((Long) super.get(TOTAL_NUM_RECORDS_INDEX)).longValue();
    }

    /**
     * The serialVersionUID doubles as the remote id, so changing that constant changes how the
     * message is identified.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
