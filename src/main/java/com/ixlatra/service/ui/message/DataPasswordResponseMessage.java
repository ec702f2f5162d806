/*
 * Adds nothing to the base response: fromObject delegates to super, and getRemoteId returns this
 * class's serialVersionUID.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to DataPasswordRequestMessage.
 */
public class DataPasswordResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -1014256459722127989L;

    public DataPasswordResponseMessage() {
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
