/*
 * Server message that carries one block of backup data during a restore, leaving the block's byte
 * encoding to ABackupDataMessage. For protobuf it splits the superclass's encoding into a header
 * and a data part at the cipher-dependent header size, and on receipt joins the two again so the
 * superclass can parse them.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.utils.ByteArray;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.nio.ByteBuffer;

public final class RestoreBackupDataMessage extends ABackupDataMessage
implements IBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -2987724302219335224L;

    public RestoreBackupDataMessage() {
        super();
    }


    public RestoreBackupDataMessage(BackupData backupData) {
        super(backupData);
    }

    
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /** {@inheritDoc} */
    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // Null or any other protobuf type is rejected with ProtoException.
        if (message != null && message instanceof LegacyMessages.RestoreBackupDataMessage) {
            final LegacyMessages.RestoreBackupDataMessage protoMessage = (LegacyMessages.RestoreBackupDataMessage)message;

            // Header and data are joined back into one buffer for the superclass
            final ByteBuffer complete = ByteBuffer.allocate(protoMessage.getBlockHeader().size() + protoMessage.getBlockData().size());
            // The header must come first, matching the split made in toProtobuf.
            complete.put(ByteBuffer.wrap(protoMessage.getBlockHeader().toByteArray()));
            complete.put(ByteBuffer.wrap(protoMessage.getBlockData().toByteArray()));
            // flip sets the limit to the bytes written and rewinds to 0 so the superclass reads
            // the whole block from the start.
            complete.flip();
            super.fromBytes(complete);
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }

    /** {@inheritDoc} */
    @Override
    public Message toProtobuf() {
        final LegacyMessages.RestoreBackupDataMessage.Builder builder = LegacyMessages.RestoreBackupDataMessage.newBuilder();

        final ByteArray completeArray = ByteArray.wrap(super.toBytes());
        // The split point depends on the cipher, so header and data sizes vary between ciphers.
        final int headerSize = ABackupDataMessage.getMessageHeaderSize(super.getCipher());
        final ByteString header = ByteString.copyFrom(completeArray.subArray(0, headerSize));
        // The body is everything after the header: a 1000-byte encoding with a 40-byte header
        // gives a 40-byte header and a 960-byte body, as the assert below checks.
        final ByteString body = ByteString.copyFrom(completeArray.subArray(headerSize, completeArray.length() - headerSize));
        builder.setBlockHeader(header);
        builder.setBlockData(body);

        assert header.size() + body.size() == completeArray.length();
        
        assert builder.isInitialized();
        return builder.build();
    }
}
