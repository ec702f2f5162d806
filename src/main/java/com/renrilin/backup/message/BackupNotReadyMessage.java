/*
 * Server-to-client signal that no backup should run, carrying an optional BackupNotReadyCode. It
 * has two encodings: the inherited four-byte ordinal form, and a protobuf form in which the code
 * travels by enum name, translated between the local enum and CoreStructure.BackupNotReadyCode.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.Message;

/**
 * Message sent to the client when it should not do a backup. The message contains an optional code to describe why it
 * was sent. It is up to the client to take any action on the errors.
 */
public class BackupNotReadyMessage extends ABackupReadyMessage
                                                implements ISecureBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -8484676357773451669L;

    /**
     * Empty constructor for deserialization
     */
    public BackupNotReadyMessage() {
    }

    public BackupNotReadyMessage(final BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    @Override
    public long getRemoteId() {
        // The remote id reuses serialVersionUID, so changing that constant also changes the id
        // this message reports.
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // Only LegacyMessages.BackupNotReadyMessage is accepted; null or any other type fails with
        // ProtoException before the cast.
        if (message == null || !(message instanceof LegacyMessages.BackupNotReadyMessage)) {
            throw new ProtoException("Could not deserialize "+this.getClass().getName()+". The incoming protobuf message is invalid.");
        }

        LegacyMessages.BackupNotReadyMessage protoMessage = (LegacyMessages.BackupNotReadyMessage) message;

        if (protoMessage.hasNotReadyCode()) {
           // Matching is by name, so a proto code with no local constant of the same name makes
           // valueOf throw IllegalArgumentException. An absent code leaves the field as it was.
           this.notReadyCode = BackupNotReadyCode.valueOf(protoMessage.getNotReadyCode().name());
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.BackupNotReadyMessage.Builder builder = LegacyMessages.BackupNotReadyMessage.newBuilder();

        if (this.notReadyCode != null) {
            builder.setNotReadyCode(CoreStructure.BackupNotReadyCode.valueOf(this.notReadyCode.name()));
        }

        assert builder.isInitialized();
        return builder.build();
    }
}
