/*
 * Turns inbound bytes into messages one frame at a time. It waits until the 4-byte length and the
 * whole frame are buffered, then reads the kind, the class name and the payload. The message is
 * built by reflection: a LEGACY frame through the class's no-argument constructor plus fromBytes,
 * a PROTO frame through the class's static parseFrom. Each message is offered first to the control
 * message agent, and only those it declines are emitted, wrapped with the frame's total size on
 * the wire.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.mde.MessageInfo;
import com.renrilin.messaging.network.IControlMessageAgent;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.TooLongFrameException;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads the message frames (see {@link MessageFrame}) into messages: a Java message is made from its class and given
 * its bytes, a protobuf message is parsed and wrapped in a ProtoWrapper. Control messages go to the control message
 * agent; the others go on as MessageInfo with their frame size.
 */
public class MessageDecoder extends ByteToMessageDecoder {

    private final int maxMessageSize;
    private final IControlMessageAgent controlMessageAgent;

    public MessageDecoder(int maxMessageSize, IControlMessageAgent controlMessageAgent) {
        this.maxMessageSize = maxMessageSize;
        this.controlMessageAgent = controlMessageAgent;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Returning with no output leaves the reader index in place, so ByteToMessageDecoder calls
        // again when more bytes arrive.
        if (in.readableBytes() < 4) {
            return;
        }
        // getInt peeks without advancing, so an incomplete frame stays intact for the next call.
        int length = in.getInt(in.readerIndex());
        // After the length a frame needs at least 3 bytes: the kind byte and the 2-byte name
        // length. A length outside 3..maxMessageSize fails at once, before waiting for the body.
        if (length > maxMessageSize || length < 3) {
            throw new TooLongFrameException("Invalid frame length " + length + ", maximum=" + maxMessageSize);
        }
        if (in.readableBytes() < 4 + length) {
            return;
        }
        in.skipBytes(4);
        byte kind = in.readByte();
        int nameLength = in.readUnsignedShort();
        // The name must fit in what follows the kind and the name length. For example, length 20
        // allows a name of up to 17 bytes, leaving 20-3-17=0 payload bytes.
        if (nameLength > length - 3) {
            throw new CorruptedFrameException("Invalid class name length " + nameLength + " in frame of " + length);
        }
        String className = in.readCharSequence(nameLength, StandardCharsets.UTF_8).toString();
        byte[] payload = new byte[length - 3 - nameLength];
        in.readBytes(payload);

        IMessage message = kind == MessageFrame.PROTO ? parseProto(className, payload) : newMessage(className, payload);
        // A true result means the agent consumed the message, so it is not passed down the
        // pipeline.
        if (!controlMessageAgent.handleControlMessage(ctx.channel(), message)) {
            // The recorded size includes the 4-byte prefix, so a frame whose length field is 20
            // counts as 24 bytes.
            out.add(new MessageInfo(message, 4 + length));
        }
    }

    private static IMessage newMessage(String className, byte[] payload) throws CorruptedFrameException {
        try {
            // The class is loaded without being initialized, so its static initializers run only
            // once it is instantiated below.
            Class<?> type = Class.forName(className, false, MessageDecoder.class.getClassLoader());
            if (!IMessage.class.isAssignableFrom(type)) {
                throw new CorruptedFrameException("Not a message class: " + className);
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            // setAccessible allows a private no-argument constructor. A class without one fails
            // with NoSuchMethodException, which is reported as a corrupted frame.
            constructor.setAccessible(true);
            IMessage message = (IMessage) constructor.newInstance();
            message.fromBytes(payload);
            return message;
        } catch (ReflectiveOperationException e) {
            throw new CorruptedFrameException("Unable to create message of class " + className + ", " + e, e);
        }
    }

    private static IMessage parseProto(String className, byte[] payload) throws CorruptedFrameException {
        try {
            Class<?> type = Class.forName(className, false, MessageDecoder.class.getClassLoader());
            if (!com.google.protobuf.Message.class.isAssignableFrom(type)) {
                throw new CorruptedFrameException("Not a protobuf message class: " + className);
            }
            // parseFrom is invoked statically with a null target. An exception it throws arrives
            // as InvocationTargetException, a ReflectiveOperationException, and so also becomes a
            // corrupted frame.
            return new ProtoWrapper((com.google.protobuf.Message) type.getMethod("parseFrom", byte[].class).invoke(null, (Object) payload));
        } catch (ReflectiveOperationException e) {
            throw new CorruptedFrameException("Unable to parse protobuf message of class " + className + ", " + e, e);
        }
    }
}
