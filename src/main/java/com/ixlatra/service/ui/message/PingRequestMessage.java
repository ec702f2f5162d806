/*
 * A request whose text the service sends back in a PingResponseMessage, so the sender can compare
 * the echo with what it sent.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service to answer with a PingResponseMessage carrying the same text.
 */
public class PingRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 473472844931423788L;

    private String message;

    public PingRequestMessage() {
    }

    public PingRequestMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public void fromObject(Object o) {
        // Copies only the text. An argument of another type fails the cast with
        // ClassCastException.
        final PingRequestMessage msg = (PingRequestMessage) o;
        this.message = msg.message;
    }

    /**
     * The remote id is the serialVersionUID.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ message=" + this.message + " ]";
    }
}
