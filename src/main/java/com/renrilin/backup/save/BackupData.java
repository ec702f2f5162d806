/*
 * Carries one block as the backup sends and stores it: the SourceBlock fields plus the processed
 * bytes and their checksum. The byte length is fixed at construction from the buffer's remaining
 * bytes. newRemovedBlock builds the data-less marker for a block that is gone.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * A block as it is sent and stored: the source block and its backup data (compressed and encrypted as its type
 * says), with the checksum of that backup data.
 */
public class BackupData extends SourceBlock {

    private final MD5Value backupChecksum;
    private final ByteBuffer dataBuffer;
    private final int backupLength;

    public BackupData(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
            byte state, byte type, MD5Value backupChecksum, ByteBuffer dataBuffer) {
        super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type);
        this.backupChecksum = backupChecksum;
        this.dataBuffer = dataBuffer;
        // The length is taken once, from position to limit: a 512-byte buffer at position 0 gives
        // 512 and a null buffer gives 0. Reading the buffer later does not change it.
        this.backupLength = dataBuffer != null ? dataBuffer.remaining() : 0;
    }

    /** The given block with this backup data (BlockSilo rewrites a block's data in place). */
    public BackupData(com.renrilin.backup.manifest.BackupBlock block, ByteBuffer dataBuffer) {
        // Copies every field of the block, including its backup checksum, and pairs it with the
        // new buffer, whose length becomes the backup length.
        this(block.getBlockNumber(), block.getSourceLength(), block.getSourceWeakChecksum(),
                block.getSourceStrongChecksum(), block.getState(), block.getType(), block.getBackupChecksum(), dataBuffer);
    }

    public MD5Value getBackupChecksum() {
        return backupChecksum;
    }

    /**
     * @return the backup data, positioned at its start
     */
    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    /**
     * @return the number of bytes of backup data
     */
    public int getBackupLength() {
        return backupLength;
    }

    /**
     * @return a removed block with this number and no data
     */
    public static BackupData newRemovedBlock(long blockNumber) {
        // The block has zero source length, type 0, checksums built from MD5Value.NULL and no
        // buffer, so getBackupLength returns 0.
        final BackupData data = new BackupData(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), State.REMOVED, (byte) 0,
                new MD5Value(MD5Value.NULL), null);
        data.removed();
        return data;
    }

    @Override
    public String toString() {
        return "BackupData[blockNumber=" + getBlockNumber() + ", state=" + getState() + ", type=" + getType()
                + ", sourceLength=" + getSourceLength() + ", backupLength=" + backupLength + ", bdfPosition="
                + getBdfPosition() + "]";
    }
}
