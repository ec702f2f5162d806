/*
 * Carries the offer code for a friend request; fromObject overwrites it with the code from another
 * AddFriendRequestMessage, and toString prints it in plain text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Adds the friend that an offer code names.
 */
public class AddFriendRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -172035780114239351L;

    private String offerCode;

    public AddFriendRequestMessage() {
    }

    public AddFriendRequestMessage(String offerCode) {
        this.offerCode = offerCode;
    }

    public String getOfferCode() {
        return this.offerCode;
    }

    @Override
    public void fromObject(Object o) {
        // Casts without a check, so passing any other type throws ClassCastException;
        // super.fromObject is not called.
        final AddFriendRequestMessage msg = (AddFriendRequestMessage) o;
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
