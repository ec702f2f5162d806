/*
 * Defines the outgoing side of one session. It has a blocking send and a non-blocking send that
 * returns false instead of waiting when the buffer is full, and close. It also keeps read and
 * write timestamps that callers both set and read, and current and average throughput in bytes per
 * second for each direction.
 */
package com.renrilin.messaging;

/**
 * Carries the messages of one session to the other end.
 */
public interface IMessageSender {

    /**
     * Sends the message, waiting for room when the send buffer is full.
     * 
     * @return false if the message was not sent
     */
    boolean sendMessage(IMessage message) throws MessagingClosed, MessageException;

    /**
     * Sends the message unless the send buffer is full.
     * 
     * @return false if the message was not sent because the buffer is full or the sender is closed
     */
    boolean sendMessageWithoutBlocking(IMessage message) throws MessagingClosed, MessageException;

    void close();

    long getLastReadTime();

    void setLastReadTime(long lastReadTime);

    long getLastWriteTime();

    void setLastWriteTime(long lastWriteTime);

    double getReadRateInBytesPerSec();

    double getAverageReadRateInBytesPerSec();

    double getWriteRateInBytesPerSec();

    double getAverageWriteRateInBytesPerSec();
}
