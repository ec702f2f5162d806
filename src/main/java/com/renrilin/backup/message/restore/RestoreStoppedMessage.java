/*
 * Server message reporting that a restore stopped, holding three slots in an ObjectArrayMessage: a
 * completed flag, an error flag and a session timestamp. The getters unbox those slots;
 * fromProtobuf replaces the array with whichever fields are present, and toProtobuf writes all
 * three back out.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.Message;

public final class RestoreStoppedMessage extends ObjectArrayMessage implements ISecureBackupServerMessage,
        IProtobufSerializable {
    private static final long serialVersionUID = 6761991763772067555L;

    /**
     * Slot positions shared by the constructor and getters; toProtobuf uses the literal indexes 0
     * to 2 in the same order.
     */
    private static final int COMPLETED_INDEX = 0;
    private static final int ERROR_INDEX = 1;
    private static final int SESSION_TIMESTAMP_INDEX = 2;


    public RestoreStoppedMessage() {
        super();
    }


    public RestoreStoppedMessage(boolean isCompleted, boolean isError,
            long sessionTimestamp) {
        super(new Object[] { Boolean.valueOf(isCompleted), Boolean.valueOf(isError), Long.valueOf(sessionTimestamp) });
    }


    public boolean isCompleted() {
        // A slot left null by fromProtobuf makes this unboxing throw NullPointerException.
        return (Boolean) super.get(COMPLETED_INDEX);
    }


    public boolean isError() {
        return (Boolean) super.get(ERROR_INDEX);
    }


    public long getSessionTimestamp() {
        return (Long) super.get(SESSION_TIMESTAMP_INDEX);
    }


    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }


    /** {@inheritDoc} */
    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // instanceof is false for null, so a null message also throws ProtoException.
        if (message instanceof LegacyMessages.RestoreStoppedMessage) {
            final LegacyMessages.RestoreStoppedMessage protoMessage = (LegacyMessages.RestoreStoppedMessage)message;

            // Fields absent from the protobuf message are stored as null
            Boolean isCompleted = null;
            Boolean isError = null;
            Long sessionTimestamp = null;

            if (protoMessage.hasIsCompleted()) {
                isCompleted = Boolean.valueOf(protoMessage.getIsCompleted());
            }
            if (protoMessage.hasIsError()) {
                isError = Boolean.valueOf(protoMessage.getIsError());
            }

            if (protoMessage.hasSessionTimestamp()) {
                sessionTimestamp = Long.valueOf(protoMessage.getSessionTimestamp());
            }
            
            // Replaces the whole array, so values set earlier are discarded.
            super.setObject(new Object[] {isCompleted, isError, sessionTimestamp});
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }


    /** {@inheritDoc} */
    @Override
    public Message toProtobuf() {
        final LegacyMessages.RestoreStoppedMessage.Builder builder = LegacyMessages.RestoreStoppedMessage.newBuilder();

        final Object[] objs = super.getObjectArray();
        // With fewer than three slots nothing is set and an empty message is built.
        if (objs != null && objs.length > 2) {
            // Generated protobuf setters take primitives, so a null slot, as fromProtobuf stores
            // for an absent field, throws NullPointerException here.
            builder.setIsCompleted((Boolean)objs[0]);
            builder.setIsError((Boolean)objs[1]);
            builder.setSessionTimestamp((Long)objs[2]);
        }

        assert builder.isInitialized();
        return builder.build();
    }
}
