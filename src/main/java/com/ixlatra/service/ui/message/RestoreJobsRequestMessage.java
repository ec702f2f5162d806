/*
 * A plain message with no payload asking for the restore jobs. RestoreJobsResponseMessage answers
 * it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the restore jobs.
 */
public class RestoreJobsRequestMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -6796540689123377169L;

    public RestoreJobsRequestMessage() {
    }

    /**
     * The remote id is the serialVersionUID.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
