/*
 * Packs three values into a fixed 32-byte array and reads them back for a secure client message: a
 * 16-byte file id, the metadata block number and the last-modified time. toBytes and fromBytes
 * must keep the same order. getMessageSizeEstimate reports memory for the send queue, not the
 * encoded length.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Tells the destination that only the metadata of a file's latest version changed: the file id, the block that now
 * holds the metadata and the file's new last-modified time at the source.
 */
public final class UpdateMetadataMessage extends ABackupMessage implements ISecureBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 3218459627001584317L;

    private FileId fileId;
    private long metadataBlockNumber;
    private long lastModified;

    /** Required for deserialization. */
    public UpdateMetadataMessage() {
    }

    /**
     * Nothing is checked here, so a null fileId only fails later, in toBytes.
     */
    public UpdateMetadataMessage(FileId fileId, long metadataBlockNumber, long lastModified) {
        this.fileId = fileId;
        this.metadataBlockNumber = metadataBlockNumber;
        this.lastModified = lastModified;
    }

    public FileId getFileId() {
        return fileId;
    }

    public long getMetadataBlockNumber() {
        return metadataBlockNumber;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Bytes: the 16-byte file id, the metadata block number, then the last-modified time.
     */
    @Override
    public byte[] toBytes() {
        // 16 + 8 + 8 = 32 bytes, exactly the three fields, so the returned backing array has no
        // spare bytes.
        final ByteBuffer buf = ByteBuffer.allocate(16 + 8 + 8);
        // The id array must be 16 bytes: a longer one overflows, and a shorter one leaves the two
        // longs shifted from where fromBytes reads them.
        buf.put(fileId.array());
        buf.putLong(metadataBlockNumber);
        buf.putLong(lastModified);
        return buf.array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // The order must match toBytes, since swapping the two longs would silently exchange the
        // block number and the time.
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
        metadataBlockNumber = buf.getLong();
        lastModified = buf.getLong();
    }

    @Override
    public int getMessageSizeEstimate() {
        // 16 + 16 + 8 + 8 = 48, which is above the 32 encoded bytes because the figure counts
        // memory.
        return 16 + 16 + 8 + 8;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
