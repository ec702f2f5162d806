/*
 * A unit of work that binds a received message to its session and then delivers the message to
 * that session.
 */
package com.renrilin.messaging.mde;

import com.renrilin.messaging.ISession;
import com.renrilin.messaging.Session;

/**
 * Hands one received message to the receiver that its session registered for the message's type.
 */
class MessageWork extends UnitOfWork {

    private final MessageInfo messageInfo;

    MessageWork(UnitOfWorkContext unitOfWorkContext, MessageInfo messageInfo) {
        super(unitOfWorkContext);
        this.messageInfo = messageInfo;
    }

    MessageInfo getMessageInfo() {
        return messageInfo;
    }

    @Override
    void handleWork(ISession session) {
        // The cast needs the queue's session to be a Session; any other ISession throws
        // ClassCastException, which run() records as a failed unit.
        Session receiver = (Session) session;
        // The session is set before delivery so the message carries its session while it is being
        // handled.
        messageInfo.getMessage().setSession(receiver);
        receiver.receiveMessage(messageInfo.getMessage());
    }

    @Override
    public String toString() {
        return super.toString() + messageInfo;
    }
}
