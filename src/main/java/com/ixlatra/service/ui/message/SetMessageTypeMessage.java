/*
 * The message a UI client sends when it connects, naming the message type it wants to receive and
 * giving its client session id. SetMessageTypeResultMessage is the reply. The class extends
 * Message without implementing IServiceMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Sent by a UI client when it connects: the name of the message type it receives, and its client session id.
 */
public class SetMessageTypeMessage extends Message {

    private static final long serialVersionUID = 6311633174520878514L;

    private String messageType;

    /**
     * A long id the client supplies about itself. A default-built message holds 0.
     */
    private long clientSessionId;

    public SetMessageTypeMessage() {
    }

    public SetMessageTypeMessage(String messageType, long clientSessionId) {
        this.messageType = messageType;
        this.clientSessionId = clientSessionId;
    }

    public String getMessageType() {
        return messageType;
    }

    public long getClientSessionId() {
        return clientSessionId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
