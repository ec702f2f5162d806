package com.renrilin.messaging.network;

import com.renrilin.messaging.IMessageSender;

/**
 * The connection under a session: it sends the session's messages and closes.
 */
public interface INetworkChannel extends IMessageSender {
}
