/*
 * Carries no fields of its own, so fromObject only passes the copy to the base class, and the
 * remote id is the serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCAddFriendDestinationRequestMessage.
 */
public class CPCAddFriendDestinationResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -8019129928318155567L;

    public CPCAddFriendDestinationResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
    }
}
