/*
 * Answer carrying the username, its salt and an LDAP flag; the constructor sets all three and
 * there are no setters. fromObject copies the base response state before these fields, and
 * toString prints the username and flag but never the salt.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCPasswordSaltRequestMessage: the user, the salt and whether the authority checks passwords by LDAP.
 */
public class CPCPasswordSaltResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1466256960434066915L;

    private String username;

    private String passwordSalt;

    /**
     * False for a no-arg instance until fromObject copies a value in.
     */
    private boolean ldap;

    public CPCPasswordSaltResponseMessage() {
    }

    public CPCPasswordSaltResponseMessage(String username, String passwordSalt, boolean ldap) {
        this.username = username;
        this.passwordSalt = passwordSalt;
        this.ldap = ldap;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPasswordSalt() {
        return this.passwordSalt;
    }

    public boolean isLdap() {
        return this.ldap;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the inherited response state before this class's own fields.
        super.fromObject(o);
        final CPCPasswordSaltResponseMessage msg = (CPCPasswordSaltResponseMessage) o;
        this.username = msg.username;
        this.passwordSalt = msg.passwordSalt;
        this.ldap = msg.ldap;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "username=" + this.username + ", " + "ldap=" + this.ldap + "]";
    }
}
