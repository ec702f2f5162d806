/*
 * Watches a TLS handshake future and acts only when it fails: it logs the cause, records it on the
 * channel as the start exception and close reason, then closes the channel. A successful handshake
 * leaves the channel untouched.
 */
package com.renrilin.messaging.network.sabre;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import io.netty.channel.Channel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/**
 * Closes a channel whose TLS handshake failed, keeping the failure as the channel's start exception and close reason.
 */
public class TlsFailedConnectionListener implements GenericFutureListener<Future<Channel>> {

    private static final Logger log = LoggerFactory.getLogger(TlsFailedConnectionListener.class, "SABRE:: ");

    private final Channel channel;

    public TlsFailedConnectionListener(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void operationComplete(Future<Channel> future) {
        if (future.isSuccess()) {
            return;
        }
        Throwable cause = future.cause();
        log.info("TLS handshake failed. channel={}, cause={}", channel, String.valueOf(cause));
        // A cause that is not an Exception, such as an Error, is wrapped, so the attribute always
        // holds an Exception.
        SabreChannelAttribute.set(channel, SabreChannelAttribute.START_EXCEPTION,
                cause instanceof Exception ? (Exception) cause : new Exception(cause));
        // setIfAbsent keeps any close reason recorded earlier, while the start exception above is
        // always overwritten.
        SabreChannelAttribute.setIfAbsent(channel, SabreChannelAttribute.CLOSE_REASON, new ChannelCloseReason("TLS handshake failed", cause));
        channel.close();
    }
}
