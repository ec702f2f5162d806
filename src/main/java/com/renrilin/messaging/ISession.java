package com.renrilin.messaging;

/**
 * One connection between two ends, as the backup engine sees it.
 */
public interface ISession {

    long getSessionId();

    boolean isClosed();

    void close();

    boolean isDirect();

    /**
     * True when the other end is on this machine or its local network.
     */
    boolean isSiteLocal();

    void sendMessage(IMessage message) throws MessagingClosed, MessageException;

    void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType);

    void setStartException(Exception startException);

    void setLocalLocation(Location location);

    void setRemoteLocation(Location location);

    double getAverageReadRateInBytesPerSec();

    double getAverageWriteRateInBytesPerSec();
}
