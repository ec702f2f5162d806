/*
 * Has no fields of its own, so fromObject defers wholly to the base class, and the remote id is
 * the serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCChangePasswordMessage.
 */
public class CPCChangePasswordResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -3452948196130719237L;

    public CPCChangePasswordResponseMessage() {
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
