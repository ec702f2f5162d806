/*
 * A request message with two password hashes and a SecurityKey. The constructor or fromObject
 * fills them, and the class has no getters or toString of its own.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.SecurityKey;

/**
 * Asks the authority to change the password: the current and new hashes and the backup key encrypted with the new password.
 */
public class CPCChangePasswordMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5155796229547527853L;

    private String currentPasswordHash;

    private String newPasswordHash;

    private SecurityKey key2;

    public CPCChangePasswordMessage() {
    }

    public CPCChangePasswordMessage(String currentPasswordHash, String newPasswordHash, SecurityKey key2) {
        this.currentPasswordHash = currentPasswordHash;
        this.newPasswordHash = newPasswordHash;
        this.key2 = key2;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // All three fields are taken from the other message; the cast throws ClassCastException if
        // o is of another class.
        final CPCChangePasswordMessage msg = (CPCChangePasswordMessage) o;
        this.currentPasswordHash = msg.currentPasswordHash;
        this.newPasswordHash = msg.newPasswordHash;
        this.key2 = msg.key2;
    }
}
