/*
 * Has no fields of its own, so fromObject defers wholly to the base class, and the remote id is
 * the serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCDataPasswordRequestMessage.
 */
public class CPCDataPasswordResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 6078981975859367816L;

    public CPCDataPasswordResponseMessage() {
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
