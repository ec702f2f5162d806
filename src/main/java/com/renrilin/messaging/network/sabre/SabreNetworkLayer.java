/*
 * Builds the network layer around one MDE, one session manager, one session listener and one
 * global traffic shaper shared by every channel. listen and connect create Netty bootstraps that
 * stamp the manager, the listener and the initiator flag onto each new channel and install the
 * acceptor or initiator pipeline. start runs the MDE, which handles the received messages. stop
 * closes the listener, shuts the event loops down, releases the shaper and only then stops the
 * MDE.
 */
package com.renrilin.messaging.network.sabre;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.SessionManager;
import com.renrilin.messaging.mde.MessageDistributionEngine;
import com.renrilin.messaging.network.IControlMessageAgent;
import com.renrilin.messaging.network.INetworkLayer;
import com.renrilin.messaging.network.ISabreNetworkConfig;
import com.renrilin.messaging.network.sabre.handler.AcceptorPipelineInitializer;
import com.renrilin.messaging.network.sabre.handler.ChannelLifecycleHandler;
import com.renrilin.messaging.network.sabre.handler.InitiatorPipelineInitializer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * The Netty ("Sabre") network layer: it accepts and opens TLS connections whose sessions get their messages through
 * its message distribution engine, and keeps the open sessions in its session manager.
 */
public class SabreNetworkLayer implements INetworkLayer {

    private static final Logger log = LoggerFactory.getLogger(SabreNetworkLayer.class, "SABRE:: ");

    private static final int MDE_WORKERS = 8;
    /**
     * The MDE's low and high water marks in bytes: 1024 * 1024 is 1 MiB, and the high mark below
     * is 4 MiB.
     */
    private static final long QUEUE_LOW_WATER_MARK = 1024 * 1024;
    private static final long QUEUE_HIGH_WATER_MARK = 4 * 1024 * 1024;

    private final ISabreNetworkConfig networkConfig;
    private final IControlMessageAgent controlMessageAgent;
    private final ISessionListener sessionListener;
    private final SessionManager sessionManager = new SessionManager();
    private final MessageDistributionEngine messageDistributionEngine;
    /**
     * A single thread accepts connections. Accepted and opened channels run on workerGroup, whose
     * thread count Netty chooses by default.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();
    private final GlobalTrafficShapingHandler globalTrafficShaper;
    /**
     * One lifecycle handler is passed to both the acceptor and the initiator initializers, so a
     * single instance serves many channels at once.
     */
    private final ChannelLifecycleHandler lifecycleHandler = new ChannelLifecycleHandler();
    private Channel serverChannel;

    public SabreNetworkLayer(String name, ISabreNetworkConfig networkConfig, IControlMessageAgent controlMessageAgent,
            ISessionListener sessionListener, MessageHandlingTelemeter telemeter) {
        this.networkConfig = networkConfig;
        this.controlMessageAgent = controlMessageAgent;
        this.sessionListener = sessionListener;
        this.messageDistributionEngine = new MessageDistributionEngine(name, MDE_WORKERS, QUEUE_LOW_WATER_MARK, QUEUE_HIGH_WATER_MARK, telemeter);
        // Checks every 1000 ms on workerGroup's executor. No read or write limits are given here,
        // so the shaper only counts traffic until limits are set on it.
        this.globalTrafficShaper = new GlobalTrafficShapingHandler(workerGroup, 1000);
    }

    @Override
    public MessageDistributionEngine getMessageDistributionEngine() {
        return messageDistributionEngine;
    }

    /**
     * The traffic shaper all channels of this layer share (the backup engine's peer layer limits and reads it).
     */
    public GlobalTrafficShapingHandler getGlobalTrafficShaper() {
        return globalTrafficShaper;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void start() {
        // Only the MDE starts here; the event loops already exist from construction, and
        // bootstraps are made on each listen or connect call.
        messageDistributionEngine.start();
    }

    /**
     * Accepts connections at the address.
     *
     * @return the address listened at (with the port the system chose for port 0)
     */
    public InetSocketAddress listen(InetSocketAddress address) throws InterruptedException {
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childAttr(SabreChannelAttribute.SESSION_MANAGER.getKey(), sessionManager)
                .childAttr(SabreChannelAttribute.SESSION_LISTENER.getKey(), sessionListener)
                .childAttr(SabreChannelAttribute.INITIATOR.getKey(), false)
                .childHandler(new AcceptorPipelineInitializer(this, lifecycleHandler, globalTrafficShaper, networkConfig, controlMessageAgent));
        // sync waits for the bind and rethrows a bind failure. Calling listen again overwrites
        // serverChannel, and stop closes only the latest one.
        serverChannel = bootstrap.bind(address).sync().channel();
        log.info("Listening at {}", serverChannel.localAddress());
        return (InetSocketAddress) serverChannel.localAddress();
    }

    /**
     * Opens a connection; the session listener hears when its session is ready.
     */
    public ChannelFuture connect(InetSocketAddress address) {
        Bootstrap bootstrap = new Bootstrap()
                .group(workerGroup)
                .channel(NioSocketChannel.class)
                .attr(SabreChannelAttribute.SESSION_MANAGER.getKey(), sessionManager)
                .attr(SabreChannelAttribute.SESSION_LISTENER.getKey(), sessionListener)
                .attr(SabreChannelAttribute.INITIATOR.getKey(), true)
                .handler(new InitiatorPipelineInitializer(this, lifecycleHandler, globalTrafficShaper, networkConfig, controlMessageAgent));
        // Returns at once. The future completes when the TCP connect succeeds or fails; the
        // session becomes ready later and is reported to the listener.
        return bootstrap.connect(address);
    }

    /**
     * Closes the listening and the open connections, then stops the message distribution engine.
     */
    public void stop() throws InterruptedException {
        if (serverChannel != null) {
            serverChannel.close().sync();
        }
        // Quiet period 0 and timeout 5 seconds. Shutting the worker loops down closes their open
        // channels, and sync waits for that before the boss group is shut down.
        workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).sync();
        bossGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).sync();
        // The shaper is released only after the loops it runs on have shut down.
        globalTrafficShaper.release();
        // The MDE stops last, once no channel is left to add messages, allowing up to 5 seconds.
        messageDistributionEngine.stop(5, TimeUnit.SECONDS);
    }
}
