/*
 * Has no payload beyond the base response: fromObject just delegates to it, and getRemoteId
 * returns this class's own serialVersionUID.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to AddRestoreMessage; its errors tell why the restore was refused.
 */
public class AddRestoreResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -3202067333979746322L;

    public AddRestoreResponseMessage() {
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
