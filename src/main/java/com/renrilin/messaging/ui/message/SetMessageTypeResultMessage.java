/*
 * Has no fields, so its arrival is the whole answer. getRemoteId returns the class's
 * serialVersionUID, as the other messages do.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * The server's answer to SetMessageTypeMessage: it knows the client's message type.
 */
public class SetMessageTypeResultMessage extends Message {

    private static final long serialVersionUID = 1228962630339211758L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
