/*
 * A request message holding only the friend's offer code, which fromObject copies across and
 * toString shows.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to add the friend whose offer code the user typed as a backup destination.
 */
public class CPCAddFriendDestinationRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 7724225525140027866L;

    private String friendOfferCode;

    public CPCAddFriendDestinationRequestMessage() {
    }

    public CPCAddFriendDestinationRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    /**
     * The remote id is the serialVersionUID constant.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // The cast needs o to be a CPCAddFriendDestinationRequestMessage; any other class throws
        // ClassCastException.
        final CPCAddFriendDestinationRequestMessage msg = (CPCAddFriendDestinationRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "friendOfferCode=" + this.friendOfferCode + "]";
    }
}
