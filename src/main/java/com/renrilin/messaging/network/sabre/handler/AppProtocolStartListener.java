/*
 * Runs when a channel's setup future completes and, on success, turns the channel into a live
 * messaging session. It wraps the channel and installs its write arbiter at the end of the
 * pipeline. It then builds the session from the builder, listener and role values stored as
 * channel attributes, and gives it a started message queue whose back pressure toggles the
 * channel's auto-read. It sets local and remote locations, registers the session with the session
 * manager and stores it back on the channel. A failed future is logged and nothing else happens.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.SessionImpl;
import com.renrilin.messaging.SessionManager;
import com.renrilin.messaging.mde.MdeMessageQueue;
import com.renrilin.messaging.network.INetworkLayer;
import com.renrilin.messaging.network.sabre.SabreChannelAttribute;
import com.renrilin.messaging.network.sabre.SabreNetworkChannel;
import com.renrilin.messaging.network.sabre.SabreSessionState;
import com.renrilin.utils.UniqueId;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.util.function.Consumer;

import javax.net.ssl.SSLSession;

/*
 * Activates the application protocol and creates the session at the end of a successful connection workflow.
 */
class AppProtocolStartListener implements GenericFutureListener<Future<Channel>> {

    private static final Logger log = LoggerFactory.getLogger(AppProtocolStartListener.class, "SABRE:: ");

    private final AbstractChannel channel;
    private final INetworkLayer networkLayer;

    /**
     * A null channel is rejected with NullPointerException; networkLayer is not checked here,
     * though initSession calls through it.
     */
    private AppProtocolStartListener(INetworkLayer networkLayer, AbstractChannel channel) {
        Preconditions.checkNotNull(channel);
        this.networkLayer = networkLayer;
        this.channel = channel;
    }

    static AppProtocolStartListener forAcceptor(INetworkLayer networkLayer, AbstractChannel channel) {
        return new AppProtocolStartListener(networkLayer, channel);
    }

    /**
     * Builds the same listener as forAcceptor; the acceptor or initiator role comes from the
     * channel's INITIATOR attribute in createSession, not from which factory was used.
     */
    static AppProtocolStartListener forInitiator(INetworkLayer networkLayer, AbstractChannel channel) {
        return new AppProtocolStartListener(networkLayer, channel);
    }

    @Override
    public void operationComplete(Future<Channel> future) throws Exception {
        // On failure the pipeline is left untouched and no session is created.
        if (!future.isSuccess()) {
            log.infoWithDebugStack("Channel failed to reach state for app protocol start. channel={}", future.cause(), channel);
            return;
        }
        log.debug("Notified that channel is ready for app protocol start. channel={}", channel);

        SabreNetworkChannel sabreNetworkChannel = SabreNetworkChannel.wrap(channel);
        // Added to the pipeline so that Netty delivers writability changes to the arbiter; without
        // it, blocked writers would wake only on close or timeout.
        channel.pipeline().addLast(sabreNetworkChannel.getWriteArbiter());
        ISession session = initSession(sabreNetworkChannel);
        SessionManager sessionManager = SabreChannelAttribute.get(channel, SabreChannelAttribute.SESSION_MANAGER);
        sessionManager.addSession(session);

        // Set after addSession, so anything reading this attribute afterwards finds a session the
        // manager already holds.
        SabreChannelAttribute.set(channel, SabreChannelAttribute.SESSION, session);

        // TLS protocol and cipher are logged only when an SslHandler is in the pipeline; a plain
        // connection gets the shorter message.
        SslHandler sslHandler = channel.pipeline().get(SslHandler.class);
        if (sslHandler != null) {

            SSLSession sslSession = sslHandler.engine().getSession();
            String sslProvider = sslHandler.engine().getClass().getSimpleName();
            log.info("TLS connection established. initiator={}, provider={}, version={}, cipher={}, channel={}",
                session.isInitiator(),
                sslProvider,
                sslSession.getProtocol(),
                sslSession.getCipherSuite(),
                channel);
        } else {
            log.info("Connection established. initiator={}, channel={}", session.isInitiator(), channel);
        }
    }

    @VisibleForTesting
    ISession initSession(SabreNetworkChannel sabreNetworkChannel) {
        SessionImpl.Builder builder = SabreChannelAttribute.get(channel, SabreChannelAttribute.SESSION_BUILDER);

        // A builder stored on the channel lets earlier setup preset session values; without one a
        // default builder is used.
        if (builder == null) {
            builder = new SessionImpl.Builder();
        }

        ISession session = createSession(sabreNetworkChannel, builder);

        Consumer<Boolean> backPressureConsumer = createBackPressureConsumer();
        // The queue name is the session id with "s" appended, so a session id of 42 gives "42s".
        MdeMessageQueue messageQueue = networkLayer.getMessageDistributionEngine().createMessageQueue(session.getSessionId() + "s", session, backPressureConsumer);

        sabreNetworkChannel.setMessageQueue(messageQueue);
        messageQueue.start();

        Location localLocation;
        Location remoteLocation;

        if (session.isDirect()) {
            // Direct sessions share one synthetic location on both ends
            long locationId = UniqueId.generateId();
            localLocation = new Location("local" + locationId);
            remoteLocation = new Location("local" + locationId);
        } else {
            // Non-direct channels must report InetSocketAddress addresses; any other SocketAddress
            // type fails this cast with ClassCastException.
            InetSocketAddress localAddress = (InetSocketAddress) channel.localAddress();
            InetSocketAddress remoteAddress = (InetSocketAddress) channel.remoteAddress();

            localLocation = new Location(localAddress);
            remoteLocation = new Location(remoteAddress);
        }

        session.setLocalLocation(localLocation);
        session.setRemoteLocation(remoteLocation);

        return session;
    }

    private ISession createSession(SabreNetworkChannel sabreNetworkChannel, SessionImpl.Builder builder) {
        ISessionListener sessionListener = SabreChannelAttribute.get(channel, SabreChannelAttribute.SESSION_LISTENER);

        ISession session = builder.
            setNetworkChannel(sabreNetworkChannel)
            .setNetworkLayerSessionState(new SabreSessionState())
            .setNetworkLayer(networkLayer)
            .setSessionListener(sessionListener)
            .build();

        // Acceptor status is the inverse of the channel's INITIATOR attribute.
        session.setIsAcceptor(!SabreChannelAttribute.get(channel, SabreChannelAttribute.INITIATOR));
        session.setUsingProtos(true);

        return session;
    }

    private Consumer<Boolean> createBackPressureConsumer() {
        // Applying pressure turns auto-read off so Netty stops reading inbound data until the
        // queue releases pressure and auto-read is switched back on.
        return applyPressure -> {
            if (applyPressure) {
                channel.config().setAutoRead(false);
            } else {
                channel.config().setAutoRead(true);
            }
        };
    }
}
