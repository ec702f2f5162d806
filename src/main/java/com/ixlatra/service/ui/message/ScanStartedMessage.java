/*
 * A service message with no payload, telling receivers that a scan of the backup selection has
 * started.
 */
package com.ixlatra.service.ui.message;

/**
 * A scan of the backup selection started.
 */
public class ScanStartedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 5605474598694125738L;

    public ScanStartedMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
