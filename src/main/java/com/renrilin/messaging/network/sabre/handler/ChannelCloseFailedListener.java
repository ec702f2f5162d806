/*
 * Logs failed channel close operations. A successful future returns at once, and a failure that
 * has a cause is logged through infoWithDebugStack with the cause and the channel. The listener
 * keeps no state, so the single shared INSTANCE can be attached to any number of close futures.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.GenericFutureListener;

public class ChannelCloseFailedListener implements GenericFutureListener<ChannelFuture> {

	private static final Logger log = LoggerFactory.getLogger(ChannelCloseFailedListener.class);

	public static final ChannelCloseFailedListener INSTANCE = new ChannelCloseFailedListener();

	@Override
	public void operationComplete(ChannelFuture channelFuture) {
		if (channelFuture.isSuccess()) {
			return;
		}

		final Throwable cause = channelFuture.cause();
		final Channel channel = channelFuture.channel();
		if (cause != null) {
			log.infoWithDebugStack("Channel close failure!  Cause={}. Channel={}", cause, String.valueOf(cause), channel);
		}
	}
}
