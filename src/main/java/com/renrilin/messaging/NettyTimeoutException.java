/*
 * Unchecked failure raised when a Netty channel stays unwritable too long; its text names the
 * channel and it carries no cause.
 */
package com.renrilin.messaging;

import io.netty.channel.Channel;

/**
 * A message could not be handed to Netty in time: the channel stayed unwritable.
 */
public class NettyTimeoutException extends MessageRuntimeException {

    private static final long serialVersionUID = 1L;

    public NettyTimeoutException(Channel channel) {
        super("Timed out waiting to write to channel " + channel, null);
    }
}
