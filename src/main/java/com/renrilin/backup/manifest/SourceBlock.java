/*
 * Extends BlockRecord with the data a later backup uses to match source bytes to a stored block.
 * The length and the two checksums are fixed at construction; the type byte can change. A new
 * block starts with DOES_NOT_EXIST as its number and the default state. newRemovedBlock builds a
 * record that marks a number as removed and carries no data.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

/**
 * A block of source data as the block manifest records it: its length, weak (rolling) and strong (MD5) checksums
 * and its block type, besides the block number and state of a BlockRecord. A new block has no number until it is
 * saved.
 */
public class SourceBlock extends BlockRecord {

    private final int sourceLength;
    private final int sourceWeakChecksum;
    private final MD5Value sourceStrongChecksum;
    /**
     * Not final, unlike the checksums, so setType can change it after the block is made.
     */
    private byte type;

    public SourceBlock(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
            byte state, byte type) {
        // The record's position is not known from these values, so it is passed as
        // POSITION_UNSPECIFIED.
        super(blockNumber, POSITION_UNSPECIFIED, state);
        this.sourceLength = sourceLength;
        this.sourceWeakChecksum = sourceWeakChecksum;
        this.sourceStrongChecksum = sourceStrongChecksum;
        this.type = type;
    }

    /**
     * A new block, not yet numbered.
     */
    public SourceBlock(int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum) {
        // The type starts at 0 and can be set later with setType.
        this(DOES_NOT_EXIST, sourceLength, sourceWeakChecksum, sourceStrongChecksum, State.DEFAULT, (byte) 0);
    }

    public int getSourceLength() {
        return sourceLength;
    }

    public int getSourceWeakChecksum() {
        return sourceWeakChecksum;
    }

    public MD5Value getSourceStrongChecksum() {
        return sourceStrongChecksum;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * @return a removed block with this number and no data
     */
    public static SourceBlock newRemovedBlock(long blockNumber) {
        // Zero length, a zero weak checksum and the null MD5 mean the record carries no data. The
        // state is set to REMOVED here, and removed() is also called on the record.
        final SourceBlock block = new SourceBlock(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), State.REMOVED, (byte) 0);
        block.removed();
        return block;
    }

    @Override
    public String toString() {
        return "SourceBlock[blockNumber=" + getBlockNumber() + ", state=" + getState() + ", sourceLength="
                + sourceLength + ", weak=" + sourceWeakChecksum + ", strong=" + sourceStrongChecksum + ", type="
                + type + "]";
    }
}
