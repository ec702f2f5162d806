/*
 * Has no fields of its own, so fromObject defers wholly to the base class, and the remote id is
 * the serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCFriendInviteMessage.
 */
public class CPCFriendInviteResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 8176460194009049944L;

    public CPCFriendInviteResponseMessage() {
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
