package com.renrilin.messaging.network;

import com.renrilin.messaging.IMessage;

import io.netty.channel.Channel;

/**
 * Handles the control messages of the network layer itself on the channel's I/O thread, before they reach a session.
 */
public interface IControlMessageAgent {

    /**
     * @return true when the message was a control message and has been handled
     */
    boolean handleControlMessage(Channel channel, IMessage message);
}
