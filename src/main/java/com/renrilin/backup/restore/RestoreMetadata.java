/*
 * Holds one file's metadata block for a restore and converts it to and from Java serialization and
 * the LegacyStructure.RestoreMetadata protobuf message. fromProtobuf fills an object made by the
 * empty constructor. toProtobuf writes only the fields that are set, so a null array or checksum
 * comes back as null after a round trip.
 */
package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

/**
 * The metadata block of a file being restored (its attributes, ACLs...), sent with the file: its block number,
 * backup data, source checksum and block type.
 */
public class RestoreMetadata implements Serializable, IProtobufSerializable {

    private static final long serialVersionUID = 1L;

    private long blockNumber;
    /**
     * The array is kept as given, not copied, and getData returns this same array, so changes to
     * it show in the object.
     */
    private byte[] data;
    private MD5Value sourceStrongChecksum;
    private byte blockType;

    /**
     * Empty, for fromProtobuf.
     */
    public RestoreMetadata() {
    }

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
    public void fromProtobuf(Message message) throws ProtoException {
        // Any other message type is refused rather than read field by field.
        if (!(message instanceof LegacyStructure.RestoreMetadata)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        final LegacyStructure.RestoreMetadata proto = (LegacyStructure.RestoreMetadata) message;
        blockNumber = proto.getBlockNumber();
        data = proto.hasData() ? proto.getData().toByteArray() : null;
        sourceStrongChecksum = proto.hasSourceStrongChecksum() ? new MD5Value(proto.getSourceStrongChecksum().toByteArray()) : null;
        // The value is narrowed from the proto's int, and toProtobuf widens it back, so a byte
        // such as -56 round-trips as -56.
        blockType = (byte) proto.getBlockType();
    }

    @Override
    public Message toProtobuf() {
        final LegacyStructure.RestoreMetadata.Builder builder = LegacyStructure.RestoreMetadata.newBuilder();
        builder.setBlockNumber(blockNumber);
        if (data != null) {
            // ByteString.copyFrom copies the bytes, so the message does not share this array.
            builder.setData(ByteString.copyFrom(data));
        }
        if (sourceStrongChecksum != null) {
            builder.setSourceStrongChecksum(ByteString.copyFrom(sourceStrongChecksum.array()));
        }
        builder.setBlockType(blockType);
        return builder.build();
    }

    @Override
    public String toString() {
        // A length of -1 stands for no data, which tells it apart from an empty array.
        return "RestoreMetadata[blockNumber=" + blockNumber + ", length=" + (data != null ? data.length : -1)
                + ", blockType=" + blockType + "]";
    }
}
