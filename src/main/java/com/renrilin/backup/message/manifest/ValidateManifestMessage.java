/*
 * Carries the five values that the receiver passes to validateManifest: two checksums, a last
 * block number, a paths last-modified sum and a selection flag. It converts them to and from a
 * byte array. fromBytes must read fields in exactly the order toBytes writes them. Both go through
 * ByteBuffer with its default big-endian order, so the longs round-trip unchanged.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * Fixed 49-byte wire form, in this order: txLog checksum, last source block number, properties
 * checksum, paths last-modified sum, selected for backup.
 */
public final class ValidateManifestMessage extends ABackupMessage implements IBackupClientMessage {

    private static final long serialVersionUID = -9057943356219637172L;
    private MD5Value txLogChecksum;
    private long lastSourceBlockNum;
    private MD5Value propertiesChecksum;
    private long pathsLastModified;
    private boolean selectedForBackup;

    public ValidateManifestMessage() {}

    public ValidateManifestMessage(MD5Value txLogChecksum, long lastSourceBlockNum, MD5Value propertiesChecksum,
                    long pathsLastModified, boolean selectedForBackup) {
        super();
        this.txLogChecksum = txLogChecksum;
        this.lastSourceBlockNum = lastSourceBlockNum;
        this.propertiesChecksum = propertiesChecksum;
        this.pathsLastModified = pathsLastModified;
        this.selectedForBackup = selectedForBackup;
    }

    public long getLastSourceBlockNum() {
        return this.lastSourceBlockNum;
    }

    public MD5Value getTxLogChecksum() {
        return this.txLogChecksum;
    }

    public MD5Value getPropertiesChecksum() {
        return this.propertiesChecksum;
    }

    public long getPathsLastModifiedSum() {
        return this.pathsLastModified;
    }

    public boolean isSelectedForBackup() {
        return this.selectedForBackup;
    }

    /** {@inheritDoc} */
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        this.txLogChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
        // In the 49-byte layout, the block number sits at bytes 16 to 23, the second checksum at
        // 24 to 39 and the paths sum at 40 to 47, which leaves byte 48 for the flag. If the array
        // runs out earlier, getLong or get throws BufferUnderflowException.
        this.lastSourceBlockNum = buf.getLong();
        this.propertiesChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
        this.pathsLastModified = buf.getLong();
        // Any non-zero byte reads as true, which covers the 1 or 0 that toBytes writes.
        this.selectedForBackup = buf.get() != 0;
    }

    /** {@inheritDoc} */
    public byte[] toBytes() {
        // two 16-byte checksums plus two longs and a flag byte
        ByteBuffer buf = ByteBuffer.allocate(49);
        // 16 + 8 + 16 + 8 + 1 = 49 fills the buffer exactly. A checksum longer than 16 bytes would
        // overflow it.
        buf.put(MD5Value.toNullBytes(this.txLogChecksum));
        buf.putLong(this.lastSourceBlockNum);
        buf.put(MD5Value.toNullBytes(this.propertiesChecksum));
        buf.putLong(this.pathsLastModified);
        buf.put((byte) (this.selectedForBackup ? 1 : 0));
        // array() returns the whole backing array, which is exactly 49 bytes because allocate
        // sized it that way.
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
