package com.renrilin.messaging;

import com.renrilin.messaging.message.Message;

/**
 * Carries a protobuf message through the messaging layer as an IMessage: it is sent and received like the Java
 * messages, and a session's receivers register for ProtoWrapper to get the protobuf messages.
 */
public class ProtoWrapper extends Message {

    private static final long serialVersionUID = 1L;

    public static final long REMOTE_ID = -32670;

    private final transient com.google.protobuf.Message proto;

    public ProtoWrapper(com.google.protobuf.Message proto) {
        this.proto = proto;
    }

    public com.google.protobuf.Message getProto() {
        return proto;
    }

    @Override
    public long getRemoteId() {
        return REMOTE_ID;
    }

    @Override
    public byte[] toBytes() {
        return proto.toByteArray();
    }

    @Override
    public int length() {
        return proto.getSerializedSize();
    }

    /**
     * The class of the protobuf message carried.
     */
    @Override
    public Class<?> getActualMessageClass() {
        return proto.getClass();
    }

    @Override
    public String toString() {
        return "ProtoWrapper[" + proto.getClass().getSimpleName() + "]";
    }
}
