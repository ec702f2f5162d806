/*
 * Checked exception for a closed session sender; the no-argument form uses a fixed text, the other
 * keeps a caller's text and cause.
 */
package com.renrilin.messaging;

/**
 * The sender of a session is closed, so the message was not sent.
 */
public class MessagingClosed extends MessageException {

    private static final long serialVersionUID = 1L;

    public MessagingClosed() {
        super("Messaging closed");
    }

    public MessagingClosed(String message, Throwable cause) {
        super(message, cause);
    }
}
