/*
 * A request with no fields that asks the service for its configuration.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the service's configuration; answered by GetConfigResponseMessage.
 */
public class GetConfigRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 6716387901094503695L;

    public GetConfigRequestMessage() {
    }

    /**
     * fromObject has nothing to copy, since the message carries no data of its own.
     */
    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
