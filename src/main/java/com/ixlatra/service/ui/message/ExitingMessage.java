/*
 * Carries no data; receiving an instance is the whole signal, and getRemoteId returns its
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * The desktop leaves normally.
 */
public class ExitingMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -6537532733287126297L;

    public ExitingMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
