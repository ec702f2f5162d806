/*
 * Answer with no fields of its own: fromObject only passes the other object to the base class, and
 * getRemoteId returns this class's serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCRemoveFriendMessage.
 */
public class CPCRemoveFriendResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 6251124689448577940L;

    public CPCRemoveFriendResponseMessage() {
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
