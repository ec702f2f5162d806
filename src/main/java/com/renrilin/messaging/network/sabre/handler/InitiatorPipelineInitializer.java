/*
 * Specializes the base pipeline setup for connections this end opens. The base class asks it for
 * an SSL context builder and for the listener to attach to the handshake future. It answers with a
 * client-mode builder and with an initiator start listener bound to the network layer, which is
 * held for that purpose alone.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.messaging.network.IControlMessageAgent;
import com.renrilin.messaging.network.INetworkLayer;
import com.renrilin.messaging.network.ISabreNetworkConfig;

import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;

/**
 * The pipeline of a connection that this end opens: the client side of the TLS handshake.
 */
public class InitiatorPipelineInitializer extends BasePipelineInitializer {

    private final INetworkLayer networkLayer;

    public InitiatorPipelineInitializer(INetworkLayer networkLayer, ChannelLifecycleHandler lifecycleHandler, GlobalTrafficShapingHandler globalTrafficShaper, ISabreNetworkConfig networkConfig,
            IControlMessageAgent controlMessageAgent) {
        super(lifecycleHandler, globalTrafficShaper, networkConfig, controlMessageAgent);
        this.networkLayer = networkLayer;
    }

    @Override
    protected SslContextBuilder getSslContextBuilder(KeyManagerFactory keyFactory) {
        // keyFactory is not passed on, so the returned builder has no key manager set.
        return SslContextBuilder.forClient();
    }

    @Override
    protected void registerAppStartListener(AbstractChannel channel, Future<Channel> future) {
        future.addListener(AppProtocolStartListener.forInitiator(networkLayer, channel));
    }
}
