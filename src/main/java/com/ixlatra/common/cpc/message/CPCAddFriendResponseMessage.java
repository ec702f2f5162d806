/*
 * Response message carrying the new friend's user id, which starts at 0 and changes only through
 * setFriendUserId or fromObject.
 */
package com.ixlatra.common.cpc.message;

/**
 * Response to the user's request for a new friend
 * 
 */
public class CPCAddFriendResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -4102628502210994407L;

    private int friendUserId;

    public CPCAddFriendResponseMessage() {
        this.friendUserId = 0;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public void setFriendUserId(int newFriendUserId) {
        this.friendUserId = newFriendUserId;
    }

    public int getFriendUserId() {
        return this.friendUserId;
    }

    @Override
    public void fromObject(Object o) {
        // Superclass fields are copied first, then the friend id. Passing another type fails at
        // the cast with ClassCastException.
        super.fromObject(o);
        final CPCAddFriendResponseMessage msg = (CPCAddFriendResponseMessage) o;
        this.friendUserId = msg.friendUserId;
    }

}
