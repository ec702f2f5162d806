/*
 * Adds an int friend user id to the base response; fromObject copies the base fields first, then
 * the id.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to AddFriendRequestMessage: the user id of the friend the authority added.
 */
public class AddFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -5173652187959403211L;

    /**
     * Defaults to 0, which is what a receiver sees if setFriendUserId was never called before
     * sending.
     */
    private int friendUserId;

    public int getFriendUserId() {
        return friendUserId;
    }

    public void setFriendUserId(int friendUserId) {
        this.friendUserId = friendUserId;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.friendUserId = ((AddFriendResponseMessage) o).friendUserId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ friendUserId=" + friendUserId + " ]";
    }
}
