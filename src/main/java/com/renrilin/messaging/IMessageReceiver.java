/*
 * Declares the one callback through which a session hands each message routed to this receiver.
 */
package com.renrilin.messaging;

/**
 * Handles the messages a Session routes to it.
 */
public interface IMessageReceiver {

    void receiveMessage(IMessage message);
}
