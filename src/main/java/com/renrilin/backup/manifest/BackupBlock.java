/*
 * Adds to a source block the location and form of its stored copy: the start position in the block
 * data file, plus the stored length and the stored MD5. These are kept apart from the source
 * length and source checksum that the superclass holds.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

/**
 * A block as the destination's block archive holds it: the source block, plus where its backup data starts in the
 * block data file, how long that data is and its MD5.
 */
public class BackupBlock extends SourceBlock {

    private final int backupLength;
    private final MD5Value backupChecksum;

    public BackupBlock(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
            byte state, byte type, long bdfPosition, int backupLength, MD5Value backupChecksum) {
        super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type);
        // Only a non-negative bdfPosition is passed to the superclass; otherwise the superclass
        // keeps its own position value.
        if (bdfPosition >= 0) {
            setBdfPosition(bdfPosition);
        }
        this.backupLength = backupLength;
        this.backupChecksum = backupChecksum;
    }

    public int getBackupLength() {
        return backupLength;
    }

    public MD5Value getBackupChecksum() {
        return backupChecksum;
    }

    /**
     * @return a removed block with this number and no data
     */
    public static BackupBlock newRemovedBlock(long blockNumber) {
        // Zero lengths and MD5Value.NULL checksums describe a block with no data; the state is
        // given as REMOVED and removed() is then also called on the built block.
        final BackupBlock block = new BackupBlock(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), State.REMOVED, (byte) 0,
                POSITION_UNSPECIFIED, 0, new MD5Value(MD5Value.NULL));
        block.removed();
        return block;
    }

    @Override
    public String toString() {
        return "BackupBlock[blockNumber=" + getBlockNumber() + ", state=" + getState() + ", sourceLength="
                + getSourceLength() + ", bdfPosition=" + getBdfPosition() + ", backupLength=" + backupLength
                + ", backupChecksum=" + backupChecksum + "]";
    }
}
