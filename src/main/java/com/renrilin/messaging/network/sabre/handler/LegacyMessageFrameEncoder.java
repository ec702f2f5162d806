/*
 * Encodes outbound IMessage objects other than ProtoWrapper into LEGACY frames.
 * ProtoMessageFrameEncoder takes the ProtoWrapper ones, so the two encoders split outbound
 * messages between them.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Frames the Java messages (all IMessages but the protobuf ones): their class and their own bytes.
 */
public class LegacyMessageFrameEncoder extends MessageToByteEncoder<IMessage> {

    private final int maxMessageSize;

    public LegacyMessageFrameEncoder(int maxMessageSize) {
        super(IMessage.class);
        this.maxMessageSize = maxMessageSize;
    }

    @Override
    public boolean acceptOutboundMessage(Object msg) throws Exception {
        // ProtoWrapper is itself an IMessage, so without this exclusion it would match here too
        // and be framed as LEGACY under the wrapper's class name.
        return super.acceptOutboundMessage(msg) && !(msg instanceof ProtoWrapper);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, IMessage msg, ByteBuf out) throws Exception {
        // MessageDecoder rebuilds the message from this class name through the no-argument
        // constructor and fromBytes.
        MessageFrame.write(out, MessageFrame.LEGACY, msg.getClass().getName(), msg.toBytes(), maxMessageSize);
    }
}
