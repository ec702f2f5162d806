package com.renrilin.service.security;

import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;

/**
 * Broadcast to UI clients when the detection setting actually flips; isNowEnabled carries the new
 * value.
 */
public class EndpointMonitoringChangedMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage {
    private static final long serialVersionUID = 6731806458782999961L;
    private boolean isNowEnabled;

    EndpointMonitoringChangedMessage(boolean isNowEnabled) {
        this.isNowEnabled = isNowEnabled;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public boolean isNowEnabled() {
        return this.isNowEnabled;
    }
}
