/*
 * Base checked exception of the messaging layer; MessagingClosed and MessageDiscardedException
 * extend it, so one catch covers both.
 */
package com.renrilin.messaging;

/**
 * A message could not be sent or handled.
 */
public class MessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageException() {
    }

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
