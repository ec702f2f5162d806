/*
 * Subclass of MessagingClosed for message queues that shut down or failed. Every constructor
 * passes a text and a cause, possibly null, to the parent, so code that catches MessagingClosed
 * also catches this.
 */
package com.renrilin.messaging;

/**
 * Messaging is closed, with the reason: a message queue that shut down or failed takes no more messages.
 */
public class MessagingClosedException extends MessagingClosed {

    private static final long serialVersionUID = 1L;

    public MessagingClosedException() {
        super("Messaging closed", null);
    }

    public MessagingClosedException(String message) {
        super(message, null);
    }

    public MessagingClosedException(String message, Throwable cause) {
        super(message, cause);
    }
}
