/*
 * Declares the full session contract the backup engine relies on: identity, closing, sending,
 * receivers registered per message type, locations, role flags and average rates. The default
 * sendRequest combines two of these calls: it registers the response receiver for IResponseMessage
 * first and only then sends, so the receiver is in place before any answer can come back.
 */
package com.renrilin.messaging;

/**
 * One connection between two ends, as the backup engine sees it.
 */
public interface ISession extends IMessageSession {

    long getSessionId();

    boolean isClosed();

    void close();

    /**
     * Closes the session, logging why (the reason and the error that caused it, which may be null).
     */
    void close(String reason, Throwable error);

    /**
     * True when the remote computer of this session is blacklisted: no backup work is done with it.
     */
    boolean isBlacklisted();

    boolean isDirect();

    /**
     * True when the other end is on this machine or its local network.
     */
    boolean isSiteLocal();

    void sendMessage(IMessage message) throws MessagingClosed, MessageException;

    void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType);

    /**
     * Sends a request. Its response (IResponseMessage, same request id) goes to the responseReceiver when one is
     * given, else to the session's receivers as any message does; the context names what it is for.
     */
    default void sendRequest(com.renrilin.messaging.message.IRequestMessage request, IMessageReceiver responseReceiver,
            Object context) throws MessageException {
        // With no response receiver nothing is registered. This default never uses the context
        // argument; only an overriding session can keep it.
        if (responseReceiver != null) {
            setMessageReceiver(responseReceiver, com.renrilin.messaging.message.IResponseMessage.class);
        }
        // A failure here, such as MessagingClosed, propagates to the caller, and the receiver
        // registered above stays registered.
        sendMessage(request);
    }

    void setStartException(Exception startException);

    void setLocalLocation(Location location);

    void setRemoteLocation(Location location);

    double getAverageReadRateInBytesPerSec();

    double getAverageWriteRateInBytesPerSec();

    /**
     * True when this end opened the connection.
     */
    boolean isInitiator();

    void setIsAcceptor(boolean acceptor);

    /**
     * True when the connection carries protobuf messages besides the Java ones.
     */
    void setUsingProtos(boolean usingProtos);

    /**
     * The network connection under the session, null when the session has none of its own.
     */
    com.renrilin.messaging.network.INetworkChannel getNetworkChannel();

    /**
     * Tells the session's listener that the session ended.
     */
    void notifySessionEnding();
}
