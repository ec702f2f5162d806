/*
 * Payload-free server message marking that a restore has started, converted to and from the
 * default legacy protobuf RestoreStartedMessage.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.Message;

public final class RestoreStartedMessage extends ABackupMessage
implements IBackupServerMessage, IProtobufSerializable {
    /**
     * Package-visible rather than private, and also returned as the remote id.
     */
    static final long serialVersionUID = 5963529869148889501L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
    
    /** {@inheritDoc} */
    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // Only the type is checked; null or another type throws ProtoException.
        if (message != null && message instanceof LegacyMessages.RestoreStartedMessage) {
            // do nothing
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }

    /** {@inheritDoc} */
    @Override
    public Message toProtobuf() {
        // Returns the shared default instance, as there is nothing to fill in.
        return LegacyMessages.RestoreStartedMessage.getDefaultInstance();
    }
}
