/*
 * A request message whose three fields are set by the constructor or copied over by fromObject; it
 * exposes no getters of its own.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;

/**
 * Asks the authority to change the user account (the user details, a licence key and whether the key may move from another computer).
 */
public class CPCAccountMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -1282221481498048992L;

    private User user;

    private String licenseKey;

    private boolean transferAllowed;

    public CPCAccountMessage() {
    }

    public CPCAccountMessage(User user, String licenseKey, boolean transferAllowed) {
        this.user = user;
        this.licenseKey = licenseKey;
        this.transferAllowed = transferAllowed;
    }

    /**
     * The remote id is this class's serialVersionUID, so changing that constant changes the id the
     * message is known by.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        final CPCAccountMessage msg = (CPCAccountMessage) o;
        this.user = msg.user;
        this.licenseKey = msg.licenseKey;
        this.transferAllowed = msg.transferAllowed;
    }

    /**
     * The licence key is left out of the text.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "user=" + this.user + ", " + "transferAllowed=" + this.transferAllowed + "]";
    }
}
