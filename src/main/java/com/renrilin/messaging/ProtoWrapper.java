/*
 * Wraps a protobuf message as an IMessage and writes it in a self-describing form: subclass fields
 * through the write hook, then the protobuf class name, then the protobuf bytes. fromBytes reads
 * in the same order. It loads the named class and calls its static parseFrom(InputStream) to
 * rebuild the message, so the receiving end needs no prior knowledge of the type.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Carries a protobuf message through the messaging layer as an IMessage: it is sent and received like the Java
 * messages, and a session's receivers register for ProtoWrapper to get the protobuf messages. On a peer session its
 * bytes are the protobuf class's name and the message's own bytes, from which the receiving end parses it again.
 */
public class ProtoWrapper extends Message {

    private static final long serialVersionUID = 1L;

    public static final long REMOTE_ID = -32670;

    /**
     * Transient, so Java serialization of the wrapper leaves it out; toBytes and fromBytes carry
     * it instead.
     */
    private transient com.google.protobuf.Message proto;

    /**
     * For the session's message factory, which then reads the message with fromBytes.
     */
    protected ProtoWrapper() {
    }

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
        try {
            // The 64 extra bytes leave room for the subclass fields and the class name on top of
            // the protobuf size.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(proto.getSerializedSize() + 64);
            DataOutputStream out = new DataOutputStream(bytes);
            // fromBytes reads subclass fields, class name and protobuf in exactly this order, so
            // neither side may be reordered alone.
            write(out);
            out.writeUTF(proto.getClass().getName());
            // The protobuf bytes have no length prefix and run to the end of the array, which is
            // why they must come last.
            proto.writeTo(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + this, e);
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            read(in);
            // The false flag loads the class without running its static initializer; the class
            // must be visible to ProtoWrapper's class loader.
            Class<?> type = Class.forName(in.readUTF(), false, ProtoWrapper.class.getClassLoader());
            // parseFrom consumes the rest of the stream. A missing class, a class that is not a
            // protobuf message or a parse failure all surface as IllegalStateException.
            proto = (com.google.protobuf.Message) type.getMethod("parseFrom", java.io.InputStream.class).invoke(null, in);
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Unable to read a protobuf message, " + e, e);
        }
    }

    /**
     * Writes what a subclass carries before the protobuf message.
     */
    protected void write(DataOutputStream out) throws IOException {
    }

    /**
     * Reads what write wrote.
     */
    protected void read(DataInputStream in) throws IOException {
    }

    @Override
    public int length() {
        // Counts only the protobuf bytes, not the class name or subclass fields that toBytes adds.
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
