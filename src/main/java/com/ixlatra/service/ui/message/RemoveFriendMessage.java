/*
 * A plain message asking to remove the friend with the given user id. RemoveFriendResponseMessage
 * carries the outcome.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Removes a friend.
 */
public class RemoveFriendMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 7858199586160756207L;

    /**
     * The int id is the only data, and a default-built message holds 0.
     */
    private int userId;

    public RemoveFriendMessage() {
    }

    public RemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return this.userId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ userId=" + this.userId + " ]";
    }
}
