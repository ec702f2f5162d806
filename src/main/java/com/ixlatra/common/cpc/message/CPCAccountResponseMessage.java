/*
 * A response message that brings back a licence, a password hash and a computer name. Its getters
 * hand back the fields exactly as the constructor or fromObject set them.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.auth.ILicense;

/**
 * The authority's answer to a CPCAccountMessage: the licence now in force, the password hash, and the name of the computer that held the key.
 */
public class CPCAccountResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 4328622518399556026L;

    private ILicense license;

    private String password;

    private String licenseKeyComputerName;

    public CPCAccountResponseMessage() {
    }

    public CPCAccountResponseMessage(ILicense license, String password, String licenseKeyComputerName) {
        this.license = license;
        this.password = password;
        this.licenseKeyComputerName = licenseKeyComputerName;
    }

    /**
     * Uses the class's serialVersionUID as its remote id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public ILicense getLicense() {
        return this.license;
    }

    public String getPassword() {
        return this.password;
    }

    public String getLicenseKeyComputerName() {
        return this.licenseKeyComputerName;
    }

    @Override
    public void fromObject(Object o) {
        // The base class copies its own response state first, then the three fields are taken from
        // the other message; a message of another class makes the cast throw ClassCastException.
        super.fromObject(o);
        final CPCAccountResponseMessage msg = (CPCAccountResponseMessage) o;
        this.license = msg.license;
        this.password = msg.password;
        this.licenseKeyComputerName = msg.licenseKeyComputerName;
    }

    @Override
    public String toString() {
        // The password is left out of the text.
        return getClass().getSimpleName() + "[" + "license=" + this.license + ", " + "licenseKeyComputerName=" + this.licenseKeyComputerName + "]";
    }
}
