/*
 * Accepting-side variant of the shared pipeline setup. It gives the base initializer a server-mode
 * TLS context built from the supplied key manager factory. For each channel it attaches the
 * acceptor app-protocol start listener to the future the base class hands over, passing the
 * network layer that the listener later needs to build the session's message queue.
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

public class AcceptorPipelineInitializer extends BasePipelineInitializer {

    private final INetworkLayer networkLayer;

    public AcceptorPipelineInitializer(INetworkLayer networkLayer, ChannelLifecycleHandler lifecycleHandler, GlobalTrafficShapingHandler globalTrafficShaper, ISabreNetworkConfig networkConfig,
            IControlMessageAgent controlMessageAgent) {
        super(lifecycleHandler, globalTrafficShaper, networkConfig, controlMessageAgent);
        this.networkLayer = networkLayer;
    }

    @Override
    protected SslContextBuilder getSslContextBuilder(KeyManagerFactory keyFactory) {
        return SslContextBuilder.forServer(keyFactory);
    }

    @Override
    protected void registerAppStartListener(AbstractChannel channel, Future<Channel> future) {
        // The listener acts only when this future completes, and a failed future is just logged.
        future.addListener(AppProtocolStartListener.forAcceptor(networkLayer, channel));
    }
}
