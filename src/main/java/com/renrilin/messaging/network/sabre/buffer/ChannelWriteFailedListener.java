/*
 * A shared, stateless listener attached to each write future from the write arbiter. When a write
 * fails it logs the cause and closes the channel, then attaches a separate listener for failures
 * of the close itself. Successful writes are ignored.
 */
package com.renrilin.messaging.network.sabre.buffer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.network.sabre.handler.ChannelCloseFailedListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

public class ChannelWriteFailedListener implements GenericFutureListener<ChannelFuture> {

    private static final Logger log = LoggerFactory.getLogger(ChannelWriteFailedListener.class);

    public static final ChannelWriteFailedListener INSTANCE = new ChannelWriteFailedListener();

    @Override
    public void operationComplete(ChannelFuture channelFuture) {
        if (!channelFuture.isSuccess()) {
            Throwable cause = channelFuture.cause();
            Channel channel = channelFuture.channel();
            // Tested before the general IOException branch because ClosedChannelException is
            // itself an IOException; the channel is already closed, so it only logs and returns.
            if (cause instanceof ClosedChannelException) {
                log.info("Channel outbound I/O issue! Cause: Channel was closed! Channel={}", channel);
                return;
            }
            // Other I/O errors are logged at INFO and anything else at WARN; both cases then close
            // the channel.
            if (cause instanceof IOException) {
                log.infoWithDebugStack("Channel outbound I/O issue! Cause: {}. Closing channel={}", cause, String.valueOf(cause), channel);
            } else {
                log.warnWithDebugStack("Channel outbound failure!  Cause: {}. Closing channel={}", cause, String.valueOf(cause), channel);
            }
            ChannelFuture closeFuture = channel.close();
            closeFuture.addListener(ChannelCloseFailedListener.INSTANCE);
        }
    }
}
