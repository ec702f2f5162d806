/*
 * The echo answer to PingRequestMessage. It holds the request's text plus the inherited response
 * state of AbstractServiceResponseMessage.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to PingRequestMessage, carrying the request's text back.
 */
public class PingResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3576109114645459630L;

    private String message;

    public PingResponseMessage() {
    }

    public PingResponseMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public void fromObject(Object o) {
        // super.fromObject runs first, so the inherited response state is copied before the text.
        super.fromObject(o);
        final PingResponseMessage msg = (PingResponseMessage) o;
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
