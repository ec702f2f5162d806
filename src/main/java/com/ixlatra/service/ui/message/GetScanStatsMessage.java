/*
 * A request with no fields: the type alone asks the service for its scan statistics.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the scan stats.
 */
public class GetScanStatsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 7054936123788951056L;

    public GetScanStatsMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
