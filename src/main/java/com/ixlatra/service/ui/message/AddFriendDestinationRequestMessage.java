/*
 * Holds one offer code string: the constructor sets it directly, and fromObject copies it from
 * another instance of the same class, so a received copy can be rebuilt into this object.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Adds the friend computer that an offer code names as a destination.
 */
public class AddFriendDestinationRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -1716884121717264810L;

    private String offerCode;

    public AddFriendDestinationRequestMessage() {
    }

    public AddFriendDestinationRequestMessage(String offerCode) {
        this.offerCode = offerCode;
    }

    public String getFriendOfferCode() {
        return this.offerCode;
    }

    @Override
    public void fromObject(Object o) {
        // The unchecked cast throws ClassCastException if o is any other type; super.fromObject is
        // not called, so only the offer code is taken.
        final AddFriendDestinationRequestMessage msg = (AddFriendDestinationRequestMessage) o;
        this.offerCode = msg.offerCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ offerCode=" + this.offerCode + " ]";
    }
}
