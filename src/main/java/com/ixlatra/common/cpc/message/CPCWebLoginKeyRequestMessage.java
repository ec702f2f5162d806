/*
 * Request with no payload: the type alone asks for the key, so fromObject has nothing to copy.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for a one-time key that logs the user in on the website.
 */
public class CPCWebLoginKeyRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -2497764362419298594L;

    public CPCWebLoginKeyRequestMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
    }
}
