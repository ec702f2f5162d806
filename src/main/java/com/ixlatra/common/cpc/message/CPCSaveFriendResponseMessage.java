/*
 * Answer with no fields of its own: fromObject only passes the other object to the base class and
 * getRemoteId returns its serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCSaveFriendMessage.
 */
public class CPCSaveFriendResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 6398062488304732835L;

    public CPCSaveFriendResponseMessage() {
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
