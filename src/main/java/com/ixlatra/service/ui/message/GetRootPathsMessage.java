package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the roots of the file systems of the service's computer.
 */
public class GetRootPathsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 634754236387436813L;

    public GetRootPathsMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
