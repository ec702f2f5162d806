/*
 * A request with no payload asking the authority for a new backup code.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the authority for a new backup code.
 */
public class ResetBackupCodeRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -8040247882015234363L;

    public ResetBackupCodeRequestMessage() {
    }

    /**
     * There is nothing to copy, since the message has no fields of its own.
     */
    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
