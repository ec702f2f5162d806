/*
 * Wraps one ConnectionDiscoveryStatus value, set by the constructor and returned unchanged by
 * getStatus; there is no setter or fromObject, and toString is not overridden.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;

/**
 * Broadcast to the desktop as this computer's connection discovery starts and ends (PeerController): the desktop's
 * Network tab shows where it stands.
 */
public class ConnectionDiscoveryStatusMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 6151328806620245190L;

    private ConnectionDiscoveryStatus status;

    public ConnectionDiscoveryStatusMessage() {
    }

    public ConnectionDiscoveryStatusMessage(ConnectionDiscoveryStatus status) {
        this.status = status;
    }

    public ConnectionDiscoveryStatus getStatus() {
        return status;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
