/*
 * Request message carrying a single friend offer code, set by the one-argument constructor or
 * copied from another instance by fromObject.
 */
package com.ixlatra.common.cpc.message;

public class CPCAddFriendRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 2288324375556584581L;

    private String friendOfferCode;

    public CPCAddFriendRequestMessage() {
    }

    public CPCAddFriendRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return this.friendOfferCode;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type. Only friendOfferCode is copied;
        // there is no call to super.fromObject.
        final CPCAddFriendRequestMessage msg = (CPCAddFriendRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    /**
     * Returns this class's serialVersionUID, so the id is one fixed number per message class.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("friendOfferCode=").append(this.friendOfferCode);
        buffer.append(" ]");
        return buffer.toString();
    }
}
