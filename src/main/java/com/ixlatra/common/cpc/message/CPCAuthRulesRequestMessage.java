/*
 * A request message with a login flag, a username and a registration key, each read back through a
 * plain getter.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for the rules of a login or a register (LDAP or not, how the password is sent, the password
 * rules) before the login itself; the answer is a CPCAuthRulesResponseMessage.
 */
public class CPCAuthRulesRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 6102563788871209436L;

    private boolean login;

    private String username;

    private String registrationKey;

    public CPCAuthRulesRequestMessage() {
    }

    public CPCAuthRulesRequestMessage(boolean login, String username, String registrationKey) {
        this.login = login;
        this.username = username;
        this.registrationKey = registrationKey;
    }

    /**
     * Returns the class's serialVersionUID as the remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    public boolean isLogin() {
        return this.login;
    }

    public String getUsername() {
        return this.username;
    }

    public String getRegistrationKey() {
        return this.registrationKey;
    }

    @Override
    public void fromObject(Object o) {
        // All three fields are copied from the other message, so a message built by the empty
        // constructor takes on the login flag, username and registration key together.
        final CPCAuthRulesRequestMessage msg = (CPCAuthRulesRequestMessage) o;
        this.login = msg.login;
        this.username = msg.username;
        this.registrationKey = msg.registrationKey;
    }

    @Override
    public String toString() {
        // The registration key is left out of the text.
        return getClass().getSimpleName() + "[login=" + this.login + ", username=" + this.username + "]";
    }
}
