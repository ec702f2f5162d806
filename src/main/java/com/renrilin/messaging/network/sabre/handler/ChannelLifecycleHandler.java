package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.SessionImpl;
import com.renrilin.messaging.SessionManager;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.network.sabre.ChannelCloseReason;
import com.renrilin.messaging.network.sabre.SabreChannelAttribute;
import com.renrilin.messaging.network.sabre.SabreNetworkChannel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.proxy.ProxyConnectionEvent;
import io.netty.util.concurrent.Promise;

import java.net.ConnectException;

/**
 * Inbound / outbound channel event handler for connection lifecycle events
 */
@ChannelHandler.Sharable
public class ChannelLifecycleHandler extends ChannelDuplexHandler {

	/**
	 * One shared instance serves every channel, so any per-connection state lives in channel
	 * attributes.
	 */
	private static final Logger log = LoggerFactory.getLogger(ChannelLifecycleHandler.class, "SABRE:: ");

	public static final String NAME = "CHANNEL_LIFECYCLE_HANDLER";

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		final Channel channel = ctx.channel();
		log.debug("CONNECTED {}", channel); // This channel.toString represents both the local and resolved IP:Port combination

		// getAndRemove completes the direct-channel start promise at most once and drops it from
		// the channel. TLS channels have none, and trySuccess leaves an already finished promise
		// alone.
		Promise<Channel> onActivePromise = SabreChannelAttribute.getAndRemove(channel, SabreChannelAttribute.ON_ACTIVE_PROMISE);
		if (onActivePromise != null) {
			onActivePromise.trySuccess(channel);
		}

		ctx.fireChannelActive();
	}

	@Override
	public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
		log.debug("DISCONNECTED {}", ctx.channel());

		// setIfAbsent keeps a reason recorded earlier, such as UNKNOWN_THIS_SIDE from close();
		// only otherwise is the peer named as the closer.
		SabreChannelAttribute.setIfAbsent(ctx.channel(), SabreChannelAttribute.CLOSE_REASON, ChannelCloseReason.REMOTE_SIDE);

		// Remove this channel's session from its SessionManager and give bound SessionListeners notice.
		handleChannelTeardown(ctx.channel());

		ctx.fireChannelInactive();
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
		// A failed connect ends here at info level. Other exceptions go on to the exception
		// handler, which closes the channel.
		if (cause instanceof ConnectException) {
			log.info("Channel failed to connect ctx={}:", ctx, cause);
		} else {
			ctx.fireExceptionCaught(cause);
		}
	}

	/**
	 * Expects an inactive channel. When no session was stored, one is built here, so session
	 * manager listeners are told even about channels that never finished starting.
	 */
	public static void handleChannelTeardown(final Channel channel) {
		if (channel.isActive()) {
			log.warn("handleChannelTeardown was called with an active channel. This should never be the case. channel={} (isRegistered={}, isOpen={})",
					channel, channel.isRegistered(), channel.isOpen());
		}

		ISession session = SabreChannelAttribute.get(channel, SabreChannelAttribute.SESSION);
		if (session == null) {
			// If we have created an inactive session we'll have a session builder we'll use that to build session so we
			// don't lose any stateful info we conveyed into the building phase
			SessionImpl.Builder sessionBuilder = SabreChannelAttribute.get(channel, SabreChannelAttribute.SESSION_BUILDER);
			if (sessionBuilder == null) {
				sessionBuilder = new SessionImpl.Builder();
			}

			final ISessionListener sessionListener = SabreChannelAttribute.get(channel, SabreChannelAttribute.SESSION_LISTENER);
			session = sessionBuilder.setNetworkChannel(SabreNetworkChannel.wrapUnsafe(channel)).setSessionListener(sessionListener).build(); // build a session for the closed channel
		}

		// Set even when null, so the session always reflects this channel's start result.
		Exception startException = SabreChannelAttribute.get(channel, SabreChannelAttribute.START_EXCEPTION);
		session.setStartException(startException);

		if (log.isDebugEnabled()) { // Don't bother parsing out exception if not necessary
			if (startException != null) {
				log.debug("Channel inactive has start exception. channel={}, exception={}", channel, startException.getMessage());
			}
		}

		final ChannelCloseReason channelCloseReason = SabreChannelAttribute.get(channel, SabreChannelAttribute.CLOSE_REASON);
		if (channelCloseReason != null) {
			log.infoWithDebugStack("Channel became inactive. {}, channel={}, sessionState={}",
					channelCloseReason.getCause(), channelCloseReason, channel, session);
		} else {
			log.info("Channel became inactive. channel={}, sessionState={}", channel, session);
		}

		SessionManager sessionManager = SabreChannelAttribute.get(channel, SabreChannelAttribute.SESSION_MANAGER);
		if (sessionManager != null) {
			sessionManager.removeSession(session); // Give any listeners notice that this session has ended.
		} else {
			log.info("No session manager available. channel={}", channel);
		}

		final INetworkChannel networkChannel = session.getNetworkChannel();
		// The cast requires the session's network channel to be a SabreNetworkChannel; any other
		// type throws ClassCastException here.
		final SabreNetworkChannel sabreNetworkChannel = (SabreNetworkChannel) networkChannel;
		final boolean wasRunning = sabreNetworkChannel.shutdownMessageQueue(); // shuts down the sender queue and reports whether it was still running
		if (!wasRunning) {
			// The sender queue isn't running, so end the session and tear down the network channel here.
			session.notifySessionEnding();
			sabreNetworkChannel.teardown();
		}
	}

	@Override
	public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) throws Exception {
		if (evt instanceof ProxyConnectionEvent) {
			final ProxyConnectionEvent proxyEvent = (ProxyConnectionEvent) evt;
			log.info("Successful connection made to proxy. (Me => proxy => target) Me => {} => {}. protocol={}, auth={}",
					proxyEvent.proxyAddress(), proxyEvent.destinationAddress(), proxyEvent.protocol(), proxyEvent.authScheme());
		}
		// Every event is forwarded, whatever its type.
		ctx.fireUserEventTriggered(evt);
	}

	/**
	 * Records that this side closed the channel, unless a close reason is already set, then passes the close on
	 */
	@Override
	public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
		// channelInactive runs after this, and its setIfAbsent then keeps this reason. Only closes
		// that travel through this handler record UNKNOWN_THIS_SIDE.
		SabreChannelAttribute.setIfAbsent(ctx.channel(), SabreChannelAttribute.CLOSE_REASON, ChannelCloseReason.UNKNOWN_THIS_SIDE);
		super.close(ctx, promise);
	}
}
