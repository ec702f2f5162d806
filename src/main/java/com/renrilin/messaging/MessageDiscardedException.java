/*
 * Reports a dropped discardable message and keeps its length, so whoever catches it can account
 * for the bytes that were not sent.
 */
package com.renrilin.messaging;

/**
 * A discardable message was dropped because the send buffer was full.
 */
public class MessageDiscardedException extends MessageException {

    private static final long serialVersionUID = 1L;

    private final int length;

    public MessageDiscardedException(int length) {
        super("Message discarded, length=" + length);
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
