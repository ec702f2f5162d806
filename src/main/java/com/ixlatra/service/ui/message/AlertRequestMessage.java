/*
 * Carries no data; only its type and the serialVersionUID that getRemoteId returns distinguish it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the alerts.
 */
public class AlertRequestMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 8405990146109384353L;

    public AlertRequestMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
