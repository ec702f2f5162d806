/*
 * Has no fields and no fromObject of its own; only getRemoteId is overridden, returning this
 * class's serialVersionUID.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to ChangePasswordMessage; its errors tell why the password was not changed.
 */
public class ChangePasswordResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -3450917957428322776L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
