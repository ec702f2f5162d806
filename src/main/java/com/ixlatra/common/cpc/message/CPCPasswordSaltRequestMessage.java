/*
 * Request carrying only a username; fromObject copies that one field from another instance of this
 * class and throws ClassCastException for any other type.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for the salt of a user's password hash.
 */
public class CPCPasswordSaltRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 548069646846217863L;

    private String username;

    public CPCPasswordSaltRequestMessage() {
    }

    public CPCPasswordSaltRequestMessage(String username) {
        this.username = username;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Only the username is copied; the base request state is not touched here.
        final CPCPasswordSaltRequestMessage msg = (CPCPasswordSaltRequestMessage) o;
        this.username = msg.username;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "username=" + this.username + "]";
    }
}
