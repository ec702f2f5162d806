/*
 * Carries no fields of its own; fromObject only hands the copy to the base class, and the remote
 * id is the serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCEstablishNetworkRequestMessage.
 */
public class CPCEstablishNetworkResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -830263340981790209L;

    public CPCEstablishNetworkResponseMessage() {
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
