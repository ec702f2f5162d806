/*
 * Asks the service for a web login key; it carries no fields, so fromObject has nothing to copy,
 * and the serial version constant is its remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for a key to log in to the web site.
 */
public class WebLoginKeyRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 8475867803017478661L;

    public WebLoginKeyRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
