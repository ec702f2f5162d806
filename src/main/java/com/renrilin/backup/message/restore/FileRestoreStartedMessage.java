/*
 * Server notice that a file restore is beginning, naming the SecureFileVersion, a handler id, the
 * number of blocks and optional RestoreMetadata. It has two wire forms: a byte layout written by
 * toBytes into a buffer sized by length() and read by fromBytes, and the legacy protobuf
 * FileRestoreStartedMessage. fromBytes reads the file version, a short handler id, an int block
 * count, a long block number, a byte block type, a 16-byte source checksum, an int metadata length
 * and then the metadata bytes.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.crypto.MD5Value;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.Message;

import java.nio.ByteBuffer;

public final class FileRestoreStartedMessage extends ASecureFileVersionMessage  
    implements ISecureBackupServerMessage, IProtobufSerializable {

    private static final long serialVersionUID = -516780576006781521L;

    private short handlerId;
    private int numBlocks;
    /**
     * Null when the message carries no metadata; getMetadataLen then counts zero bytes.
     */
    private RestoreMetadata restoreMetadata;


    public FileRestoreStartedMessage() {
        super();
    }

    public FileRestoreStartedMessage(SecureFileVersion fileVersion, short handlerId, int numBlocks, RestoreMetadata restoreMetadata) {
        super(fileVersion);
        this.handlerId = handlerId;
        this.numBlocks = numBlocks;
        this.restoreMetadata = restoreMetadata;
    }


    public short getHandlerId() {
        return handlerId;
    }


    public int getNumberOfBlocks() {
        return numBlocks;
    }

    
    public RestoreMetadata getRestoreMetadata() {
        return restoreMetadata;
    }

        
    @Override
    public void fromBytes(byte[] bytes) {
        // ByteBuffer.wrap reads big-endian from position 0, and the fields must be read in the
        // same order toBytes writes them.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        fileVersion = new SecureFileVersion(buf);
        this.handlerId = buf.getShort();
        this.numBlocks = buf.getInt();

        // These metadata header fields are read whether or not any metadata follows.
        long blockNumber = buf.getLong();
        byte metadataBlockType = buf.get();
        MD5Value metadataSoureCksm = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf));
        int metadataLen = buf.getInt();
        // A length of zero or less builds no RestoreMetadata, so the field keeps its previous
        // value.
        if (metadataLen > 0) {
            // Checking against the remaining bytes before allocating makes a bad length fail with
            // BufferUnderflowException instead of allocating an oversized array.
            if (metadataLen > buf.remaining()) {
                throw new java.nio.BufferUnderflowException();
            }
            byte[] metadata = new byte[metadataLen];
            buf.get(metadata);
            this.restoreMetadata = new RestoreMetadata(blockNumber, metadata, metadataSoureCksm, metadataBlockType);
        }
    }

    
    @Override
    public byte[] toBytes() {
        // The buffer is sized from length() up front, so any field added here must be counted
        // there too or put throws BufferOverflowException.
        int len = length();
        ByteBuffer buf = ByteBuffer.allocate(len);
        
        fileVersion.toBytes(buf, true);
        buf.putShort(handlerId);
        buf.putInt(numBlocks);
        
        if (restoreMetadata != null) {
            buf.putLong(restoreMetadata.getBlockNumber());
            buf.put(restoreMetadata.getBlockType());
            buf.put(restoreMetadata.getSourceStrongChecksum().array());
            int metadataLen = getMetadataLen();
            buf.putInt(metadataLen);
            buf.put(restoreMetadata.getData());
        } else {
            buf.put((byte)0);
            buf.put(MD5Value.NULL);
            buf.putInt(0);
        }
        
        buf.flip();
        return buf.array();
    }

    
    @Override
    public int length() {
        // The fixed part after super.length() is 2+4+8+1+16+4 = 35 bytes; with 100 metadata bytes
        // this returns super.length() + 135.
        return super.length() + 
            2 + // handler id
            4 + // number of blocks
            8 + // block number
            1 + // block type
            16 + // source strong checksum
            4 + // metadata len
            getMetadataLen(); // metadata
    }


    private int getMetadataLen() {
        int metadataLen = (restoreMetadata != null) ? restoreMetadata.getData().length : 0;
        return metadataLen;
    }

    
    public long getRemoteId() {
        return serialVersionUID;
    }
    
    /** {@inheritDoc} */
    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // Each field is overwritten only when present, so absent fields keep their current values.
        if (message != null && message instanceof LegacyMessages.FileRestoreStartedMessage) {
            final LegacyMessages.FileRestoreStartedMessage protoMessage = (LegacyMessages.FileRestoreStartedMessage)message;

            if (protoMessage.hasHandlerId()) {
                // The protobuf value is narrowed to short, so out-of-range values wrap: 40000
                // becomes -25536.
                handlerId = (short)protoMessage.getHandlerId();
            }
            
            if (protoMessage.hasNumBlocks()) {
                numBlocks = protoMessage.getNumBlocks();
            }
            
            if (protoMessage.hasRestoreMetadata()) {
                restoreMetadata = new RestoreMetadata();
                restoreMetadata.fromProtobuf(protoMessage.getRestoreMetadata());
            }
            
            if (protoMessage.hasFileVersion()) {
                fileVersion = new SecureFileVersion();
                fileVersion.fromProtobuf(protoMessage.getFileVersion());
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public Message toProtobuf() {
        final LegacyMessages.FileRestoreStartedMessage.Builder builder = LegacyMessages.FileRestoreStartedMessage.newBuilder();
        
        // Handler id and block count are always set, even when zero; metadata and file version
        // only when non-null.
        builder.setHandlerId(handlerId);
        
        builder.setNumBlocks(numBlocks);
        
        if (restoreMetadata != null) {
            builder.setRestoreMetadata((LegacyStructure.RestoreMetadata)restoreMetadata.toProtobuf());
        }
        
        if (fileVersion != null) {
            builder.setFileVersion((LegacyStructure.SecureFileVersion)fileVersion.toProtobuf());
        }
        
        assert builder.isInitialized();
        return builder.build();
    }
}
