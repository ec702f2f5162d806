/*
 * Encodes outbound ProtoWrapper messages as PROTO frames. The frame names the concrete protobuf
 * class, so MessageDecoder can call that class's static parseFrom on the serialized bytes.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.messaging.ProtoWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Frames the protobuf messages: the protobuf class and its serialized bytes.
 */
public class ProtoMessageFrameEncoder extends MessageToByteEncoder<ProtoWrapper> {

    private final int maxMessageSize;

    public ProtoMessageFrameEncoder(int maxMessageSize) {
        super(ProtoWrapper.class);
        this.maxMessageSize = maxMessageSize;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ProtoWrapper msg, ByteBuf out) throws Exception {
        // The name is that of the wrapped generated class, not of the wrapper, because the decoder
        // checks the class against com.google.protobuf.Message.
        MessageFrame.write(out, MessageFrame.PROTO, msg.getProto().getClass().getName(), msg.getProto().toByteArray(), maxMessageSize);
    }
}
