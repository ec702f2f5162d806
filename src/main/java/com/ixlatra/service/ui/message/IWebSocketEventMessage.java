package com.ixlatra.service.ui.message;

/**
 * Marks the service's event messages that also go to the clients listening on its web socket.
 */
public interface IWebSocketEventMessage extends IServiceMessage {
}
