/*
 * A request with no fields: the type alone asks the service for the history log, answered by
 * GetHistoryLogResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the history log.
 */
public class GetHistoryLogMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 4619095983844266853L;

    public GetHistoryLogMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
