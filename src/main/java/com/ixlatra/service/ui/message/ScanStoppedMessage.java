/*
 * A service message with no payload, telling receivers that the scan stopped.
 */
package com.ixlatra.service.ui.message;

/**
 * The scan stopped.
 */
public class ScanStoppedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 1030320990694841188L;

    public ScanStoppedMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
