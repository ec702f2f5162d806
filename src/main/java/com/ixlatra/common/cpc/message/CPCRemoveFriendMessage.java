/*
 * Request naming the friend by user id; a no-arg instance holds id 0 until fromObject copies the
 * id from another instance of this class.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to end the friendship with a user.
 */
public class CPCRemoveFriendMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 7369976977370882161L;

    private int userId;

    public CPCRemoveFriendMessage() {
    }

    public CPCRemoveFriendMessage(int userId) {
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
    public void fromObject(Object o) {
        // The cast is unchecked, so an object of another type throws ClassCastException; only
        // userId is copied.
        final CPCRemoveFriendMessage msg = (CPCRemoveFriendMessage) o;
        this.userId = msg.userId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "userId=" + this.userId + "]";
    }
}
