/*
 * A plain message with no payload asking the service to stop. Its type alone carries the meaning.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Stops the service.
 */
public class StopServiceMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 6788362284445208576L;

    public StopServiceMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
