/*
 * A service message carrying the integer result code of a registration.
 */
package com.ixlatra.service.ui.message;

/**
 * The result code of a registration.
 */
public class RegisterResultMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 993060469328972714L;

    /**
     * The code passes through unchanged, and this class gives its values no meaning. A
     * default-built message reports 0.
     */
    private int resultCode;

    public RegisterResultMessage() {
    }

    public RegisterResultMessage(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ resultCode=" + this.resultCode + " ]";
    }
}
