/*
 * Asks the service for the usages with no parameters; the serial version constant is its remote
 * id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for how much each of the user's computers uses of each destination.
 */
public class UserComputerUsagesRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 4592224598185832075L;

    public UserComputerUsagesRequestMessage() {
    }

    /**
     * Nothing to copy, since the request has no fields.
     */
    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
