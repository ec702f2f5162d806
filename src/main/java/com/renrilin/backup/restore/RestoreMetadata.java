package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

/**
 * The metadata block of a file being restored (its attributes, ACLs...), sent with the file: its block number,
 * backup data, source checksum and block type.
 */
public class RestoreMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long blockNumber;
    private final byte[] data;
    private final MD5Value sourceStrongChecksum;
    private final byte blockType;

    public RestoreMetadata(long blockNumber, byte[] data, MD5Value sourceStrongChecksum, byte blockType) {
        this.blockNumber = blockNumber;
        this.data = data;
        this.sourceStrongChecksum = sourceStrongChecksum;
        this.blockType = blockType;
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    public byte[] getData() {
        return data;
    }

    public MD5Value getSourceStrongChecksum() {
        return sourceStrongChecksum;
    }

    public byte getBlockType() {
        return blockType;
    }

    @Override
    public String toString() {
        return "RestoreMetadata[blockNumber=" + blockNumber + ", length=" + (data != null ? data.length : -1)
                + ", blockType=" + blockType + "]";
    }
}
