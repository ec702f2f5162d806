/*
 * A request that carries the user, an optional license key and whether the license may move to
 * this computer. fromObject copies all three from another AccountMessage, and getRemoteId reuses
 * the serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Saves the account information of the user (and a license key) at the authority.
 */
public class AccountMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 5655912240747357806L;

    private User user;
    private String licenseKey;
    private boolean confirmed;

    public AccountMessage() {
    }

    public AccountMessage(User user, String licenseKey, boolean confirmed) {
        this.user = user;
        this.licenseKey = licenseKey;
        this.confirmed = confirmed;
    }

    public User getUser() {
        return this.user;
    }

    public String getLicenseKey() {
        return this.licenseKey;
    }

    /**
     * True when the user confirmed that the license may move to this computer.
     */
    public boolean isTransferAllowed() {
        // Backed by the confirmed field that the constructor sets.
        return this.confirmed;
    }

    @Override
    public void fromObject(Object o) {
        // The object must be an AccountMessage, else a ClassCastException is thrown; all three
        // fields are taken from it.
        final AccountMessage msg = (AccountMessage) o;
        this.user = msg.user;
        this.licenseKey = msg.licenseKey;
        this.confirmed = msg.confirmed;
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serialVersionUID, so changing one changes the other.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The license key appears in the text as it is.
        return super.toString() + "[ user=" + this.user + ", licenseKey=" + this.licenseKey + ", confirmed=" + this.confirmed + " ]";
    }
}
