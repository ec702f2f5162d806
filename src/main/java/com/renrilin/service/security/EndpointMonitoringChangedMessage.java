/*
 * Carries one flag telling web-socket clients whether endpoint monitoring is now enabled. The
 * sender sets it through the constructor, and fromObject first lets the base class copy its state,
 * then casts its argument to this class and copies the flag.
 */
package com.renrilin.service.security;

import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;

public class EndpointMonitoringChangedMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage {
    private static final long serialVersionUID = 6731806458782999961L;
    private boolean isNowEnabled;

    // The receiving side builds a message through its no-argument constructor, then fills it.
    EndpointMonitoringChangedMessage() {
    }

    EndpointMonitoringChangedMessage(boolean isNowEnabled) {
        this.isNowEnabled = isNowEnabled;
    }

    @Override
    public long getRemoteId() {
        // The remote id is this class's serial version constant, so every instance reports the
        // same id.
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.isNowEnabled = ((EndpointMonitoringChangedMessage) o).isNowEnabled;
    }

    public boolean isNowEnabled() {
        return this.isNowEnabled;
    }
}
