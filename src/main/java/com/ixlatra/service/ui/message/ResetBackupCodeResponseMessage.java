/*
 * The answer to ResetBackupCodeRequestMessage, with no fields of its own.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to ResetBackupCodeRequestMessage.
 */
public class ResetBackupCodeResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 6343038822544954081L;

    public ResetBackupCodeResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        // Only the inherited response state needs copying.
        super.fromObject(o);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
