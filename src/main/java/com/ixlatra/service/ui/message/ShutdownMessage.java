/*
 * A service message with no payload announcing that the service shuts down.
 */
package com.ixlatra.service.ui.message;

/**
 * The service shuts down.
 */
public class ShutdownMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 2486965308161191593L;

    public ShutdownMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
