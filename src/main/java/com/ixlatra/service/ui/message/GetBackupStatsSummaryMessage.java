/*
 * A request with no fields: the type alone asks the service for the summary of the backup
 * statistics.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the summary of the backup stats.
 */
public class GetBackupStatsSummaryMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 7846614230995994319L;

    public GetBackupStatsSummaryMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
