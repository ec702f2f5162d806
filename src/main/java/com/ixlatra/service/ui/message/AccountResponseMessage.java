/*
 * The response to an account update, with the name of the computer that already uses the license
 * key when there is one. fromObject copies the parent's fields and then that name.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to AccountMessage (an account update sent on to the authority), with the name of the computer
 * the license key is in use on, when the authority gives one.
 */
public class AccountResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -5612197724688286827L;

    /**
     * Null unless setLicenseKeyComputerName has set it.
     */
    private String licenseKeyComputerName;

    public String getLicenseKeyComputerName() {
        return this.licenseKeyComputerName;
    }

    public void setLicenseKeyComputerName(String licenseKeyComputerName) {
        this.licenseKeyComputerName = licenseKeyComputerName;
    }

    @Override
    public void fromObject(Object o) {
        // The parent copies its own fields first; the cast below then requires an
        // AccountResponseMessage.
        super.fromObject(o);
        final AccountResponseMessage msg = (AccountResponseMessage) o;
        this.licenseKeyComputerName = msg.licenseKeyComputerName;
    }

    @Override
    public long getRemoteId() {
        // Like AccountMessage, it uses its serialVersionUID as the remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ licenseKeyComputerName=" + this.licenseKeyComputerName + " ]";
    }
}
