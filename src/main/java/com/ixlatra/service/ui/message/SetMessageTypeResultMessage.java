/*
 * A reply with no payload confirming that the server knows the client's message type. Only its
 * type carries meaning.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * The server's answer to SetMessageTypeMessage: it knows the client's message type.
 */
public class SetMessageTypeResultMessage extends Message {

    private static final long serialVersionUID = -5754643108448532258L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
