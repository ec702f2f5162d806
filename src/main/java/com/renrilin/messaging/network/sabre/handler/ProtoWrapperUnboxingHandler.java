/*
 * Sits after the decoder and routes each MessageInfo to the SabreNetworkChannel stored in the
 * channel's NETWORK_CHANNEL attribute; anything else passes down the pipeline untouched. It keeps
 * no per-channel state, which lets the single Sharable instance serve every channel.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.mde.MessageInfo;
import com.renrilin.messaging.network.sabre.SabreChannelAttribute;
import com.renrilin.messaging.network.sabre.SabreNetworkChannel;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Takes the decoded messages off the pipeline and hands them, protobuf ones in their wrapper, to the channel's
 * session queue in the message distribution engine.
 */
@ChannelHandler.Sharable
public class ProtoWrapperUnboxingHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(ProtoWrapperUnboxingHandler.class, "SABRE:: ");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof MessageInfo)) {
            ctx.fireChannelRead(msg);
            return;
        }
        SabreNetworkChannel networkChannel = SabreChannelAttribute.get(ctx.channel(), SabreChannelAttribute.NETWORK_CHANNEL);
        // Until the attribute is set, a received message has nowhere to go, so it is logged and
        // discarded rather than passed on.
        if (networkChannel == null) {
            log.info("Message received before the session started, dropped. message={}, channel={}", msg, ctx.channel());
            return;
        }
        networkChannel.messageReceived((MessageInfo) msg);
    }
}
