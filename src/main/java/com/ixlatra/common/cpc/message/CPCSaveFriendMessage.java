/*
 * Request carrying one User; the constructor and fromObject both keep the given object by
 * reference, so the message and its source share it.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;

/**
 * Hands a changed friend (nickname, offered space, answer to an invitation) to the authority.
 */
public class CPCSaveFriendMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 4280123670220894157L;

    /**
     * Null for a no-arg instance until fromObject fills it; toString prints it through User's own
     * toString.
     */
    private User user;

    public CPCSaveFriendMessage() {
    }

    public CPCSaveFriendMessage(User user) {
        this.user = user;
    }

    public User getUser() {
        return this.user;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        final CPCSaveFriendMessage msg = (CPCSaveFriendMessage) o;
        this.user = msg.user;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "user=" + this.user + "]";
    }
}
