/*
 * Extends Version with what a file history stores for each version: the handler id, the metadata
 * block number, the source blocks checksum and the block info longs. The reading constructor and
 * toVersionDataBytes must keep the same field order. VersionHistory uses the reading constructor
 * to read one record after another.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A Version as a file history stores it: with the backup handler that saved it, its metadata block, the checksum of
 * its source blocks and its block info (the instructions that turn the previous version's block list into this
 * one's).
 * <p>
 * Serialized form (toVersionDataBytes): the 41-byte version record, handler id (short), metadata block number
 * (long), source blocks checksum (16 bytes, zeros for none), block info count (int) and the block info longs.
 */
public class VersionData extends Version {

    private static final long serialVersionUID = 1L;

    /**
     * Every record has this length before its block info: the version record's RECORD_LENGTH plus
     * 2 + 8 + 16 + 4 = 30 bytes for the short, the long, the checksum and the count.
     */
    private static final int FIXED_LENGTH = RECORD_LENGTH + 2 + 8 + 16 + 4;

    private final short handlerId;
    /**
     * Not final, so setMetadataBlockNumber can change it after construction; the other added
     * fields are fixed.
     */
    private long metadataBlockNumber;
    private final MD5Value sourceBlocksChecksum;
    private final long[] blockInfo;

    public VersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum,
            long[] blockInfo) {
        super(version);
        this.handlerId = handlerId;
        this.metadataBlockNumber = metadataBlockNumber;
        this.sourceBlocksChecksum = sourceBlocksChecksum;
        this.blockInfo = blockInfo;
    }

    /**
     * Reads one record written by toVersionDataBytes and leaves the buffer just past it.
     *
     * @param dataFormatVersion the format of the file history the record comes from
     * @throws MaxBlockInfoLengthExceededException when the block info count is negative or larger than the buffer
     *             holds
     */
    public VersionData(int dataFormatVersion, ByteBuffer buf) throws MaxBlockInfoLengthExceededException {
        // The version part is read first, using the file history's format version, and the fields
        // below start where it stops.
        super(dataFormatVersion, buf);
        this.handlerId = buf.getShort();
        this.metadataBlockNumber = buf.getLong();
        this.sourceBlocksChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));
        final int count = buf.getInt();
        // Checked before allocating, so a damaged count cannot produce a huge or negative array.
        // For example, with 20 bytes left at most 2 longs fit, so a count of 3 throws.
        if (count < 0 || count > buf.remaining() / 8) {
            throw new MaxBlockInfoLengthExceededException("Block info length " + count + " exceeds the "
                    + buf.remaining() + " bytes left");
        }
        this.blockInfo = new long[count];
        // A LongBuffer view starts at the buffer's position but does not move it. Hence the
        // explicit step of count * 8 bytes below, which leaves the buffer at the next record.
        buf.asLongBuffer().get(blockInfo);
        buf.position(buf.position() + count * 8);
    }

    public short getHandlerId() {
        return handlerId;
    }

    public long getMetadataBlockNumber() {
        return metadataBlockNumber;
    }

    public void setMetadataBlockNumber(long metadataBlockNumber) {
        this.metadataBlockNumber = metadataBlockNumber;
    }

    public MD5Value getSourceBlocksChecksum() {
        return sourceBlocksChecksum;
    }

    public long[] getBlockInfo() {
        // Returns the stored array itself, so a caller's changes show in this object and in what
        // toVersionDataBytes writes.
        return blockInfo;
    }

    public int toVersionDataBytesLength() {
        // For example, three block info entries give FIXED_LENGTH + 24 bytes.
        return FIXED_LENGTH + blockInfo.length * 8;
    }

    public void toVersionDataBytes(ByteBuffer buf) {
        toVersionBytes(buf);
        buf.putShort(handlerId);
        buf.putLong(metadataBlockNumber);
        buf.put(MD5Value.toNullBytes(sourceBlocksChecksum));
        // The count goes before the longs so the reader knows how many to take.
        buf.putInt(blockInfo.length);
        for (long info : blockInfo) {
            buf.putLong(info);
        }
    }

    public String toDebugString() {
        return toString() + "[handlerId=" + handlerId + ", metadataBlockNumber=" + metadataBlockNumber
                + ", sourceBlocksChecksum=" + sourceBlocksChecksum + ", blockInfo=" + Arrays.toString(blockInfo) + "]";
    }
}
