/*
 * Adds no fields of its own: fromObject only delegates to the base, and getRemoteId returns this
 * class's serialVersionUID, so each response type reports its own constant.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to AddFriendDestinationRequestMessage.
 */
public class AddFriendDestinationResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4815143763210104950L;

    public AddFriendDestinationResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
