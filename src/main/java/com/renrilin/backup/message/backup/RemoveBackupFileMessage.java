/*
 * Packs a file id and a timestamp into a fixed 24-byte array and reads them back for a secure
 * client message. toBytes and fromBytes must use the same field order. getMessageSizeEstimate
 * gives a memory figure for the send queue, not the length of the encoding.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Tells the destination to remove a file, no longer selected for backup, from the archive: its file id and when.
 */
public final class RemoveBackupFileMessage extends ABackupMessage implements ISecureBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 1755199239951065188L;

    private FileId fileId;
    private long timestamp;

    /** Required for deserialization. */
    public RemoveBackupFileMessage() {
    }

    public RemoveBackupFileMessage(FileId fileId, long timestamp) {
        this.fileId = fileId;
        this.timestamp = timestamp;
    }

    public FileId getFileId() {
        return fileId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Bytes: the 16-byte file id, then the timestamp.
     */
    @Override
    public byte[] toBytes() {
        // 16 bytes for the id plus 8 for the long makes 24. The buffer is exactly that size, so
        // buf.array() is the whole encoding with no unused tail.
        final ByteBuffer buf = ByteBuffer.allocate(16 + 8);
        // Requires a 16-byte id array: a longer one throws BufferOverflowException, and a null
        // fileId throws here rather than in the constructor.
        buf.put(fileId.array());
        buf.putLong(timestamp);
        return buf.array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Reads in the order toBytes wrote, the id first and then the timestamp.
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
        timestamp = buf.getLong();
    }

    @Override
    public int getMessageSizeEstimate() {
        // 16 + 16 + 8 = 40, which is more than the 24 encoded bytes because it estimates memory
        // rather than wire size.
        return 16 + 16 + 8;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
