/*
 * Server notice that one file's restore failed, holding only the SecureFileVersion kept by
 * ASecureFileVersionMessage. It converts to and from the legacy protobuf FileRestoreFailedMessage,
 * carrying the version only when one is set.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.Message;

/**
 * Sent by server when a file restore fails.
 */
public final class FileRestoreFailedMessage extends ASecureFileVersionMessage implements ISecureBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -6246527093498409199L;

    /**
     * Used before fromProtobuf, which fills fileVersion when the incoming message has one.
     */
    public FileRestoreFailedMessage() {
        super();
    }

    public FileRestoreFailedMessage(SecureFileVersion fileVersion) {
        super(fileVersion);
    }

    
    /**
     * The serialization id doubles as the message's remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    /** {@inheritDoc} */
    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // Null or any other protobuf type is rejected with ProtoException.
        if (message != null && message instanceof LegacyMessages.FileRestoreFailedMessage) {
            final LegacyMessages.FileRestoreFailedMessage protoMessage = (LegacyMessages.FileRestoreFailedMessage)message;

            // Without a file version in the message, fileVersion keeps its current value.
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
        final LegacyMessages.FileRestoreFailedMessage.Builder builder = LegacyMessages.FileRestoreFailedMessage.newBuilder();

        // A null fileVersion leaves the field unset, which fromProtobuf then reads back as no
        // change.
        if (fileVersion != null) {
            builder.setFileVersion((LegacyStructure.SecureFileVersion)fileVersion.toProtobuf());
        }

        assert builder.isInitialized();
        return builder.build();
    }
}
