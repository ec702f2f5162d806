/*
 * A request message with no fields. Its remote id is the serialVersionUID, and fromObject has
 * nothing to copy, so its body is empty.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for the config it keeps for this computer; the answer is a CPCConfigResponseMessage.
 */
public class CPCGetConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -6500051248716822578L;

    public CPCGetConfigMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
    }
}
