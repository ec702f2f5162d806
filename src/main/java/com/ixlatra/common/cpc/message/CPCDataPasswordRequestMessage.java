/*
 * A request message holding two SecurityKey values and a flag, each with a plain getter. The
 * constructor and fromObject are the only writers.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.SecurityKey;

/**
 * Hands the backup keys to the authority when the user sets a data password (key1 only when the data password is not private).
 */
public class CPCDataPasswordRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 8732860965251786483L;

    private SecurityKey key1;

    private SecurityKey key2;

    private boolean privateDataPassword;

    public CPCDataPasswordRequestMessage() {
    }

    public CPCDataPasswordRequestMessage(SecurityKey key1, SecurityKey key2, boolean privateDataPassword) {
        this.key1 = key1;
        this.key2 = key2;
        this.privateDataPassword = privateDataPassword;
    }

    public SecurityKey getKey1() {
        return key1;
    }

    public SecurityKey getKey2() {
        return key2;
    }

    public boolean isPrivateDataPassword() {
        return privateDataPassword;
    }

    /**
     * The remote id is the class's serialVersionUID.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Copies both keys and the flag together, so after the copy all three come from the same
        // message.
        final CPCDataPasswordRequestMessage msg = (CPCDataPasswordRequestMessage) o;
        this.key1 = msg.key1;
        this.key2 = msg.key2;
        this.privateDataPassword = msg.privateDataPassword;
    }

    @Override
    public String toString() {
        // Only the flag goes into the text; neither key is shown.
        return getClass().getSimpleName() + "[" + "privateDataPassword=" + this.privateDataPassword + "]";
    }
}
