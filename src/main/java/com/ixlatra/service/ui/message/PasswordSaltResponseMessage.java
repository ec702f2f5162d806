/*
 * Carries the answer to a salt request: the user name, the salt bytes and an LDAP flag. The salt
 * can be set either as raw bytes or as Base64 text. The text form is decoded and passed to the
 * byte[] setter, so both paths set all three fields together. fromObject copies the inherited
 * response state first, then the three fields.
 */
package com.ixlatra.service.ui.message;

import java.util.Base64;

/**
 * The answer to PasswordSaltRequestMessage.
 */
public class PasswordSaltResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3371773308118380560L;

    private String username;
    private byte[] passwordSalt;
    private boolean ldap;

    public PasswordSaltResponseMessage() {
    }

    public PasswordSaltResponseMessage(String username, byte[] passwordSalt, boolean ldap) {
        this.username = username;
        this.passwordSalt = passwordSalt;
        this.ldap = ldap;
    }

    /**
     * Filled in when the answer is known (from the model when already authorized, else from the authority's answer).
     */
    public void setPasswordSalt(String username, byte[] passwordSalt, boolean ldap) {
        // All three fields are replaced at once. The array is stored as given, so any later change
        // the caller makes to it shows through.
        this.username = username;
        this.passwordSalt = passwordSalt;
        this.ldap = ldap;
    }

    /**
     * The authority's answer gives the salt as text: Base64, the form StringHasher's hashes carry it in.
     */
    public void setPasswordSalt(String username, String base64Salt, boolean ldap) {
        // Null text stays null instead of reaching the decoder. Otherwise, 24 Base64 characters
        // give 18 bytes, four characters per three bytes, and invalid text makes the decoder throw
        // IllegalArgumentException. A bare null argument matches both overloads, so callers must
        // cast it.
        setPasswordSalt(username, base64Salt != null ? Base64.getDecoder().decode(base64Salt) : null, ldap);
    }

    public String getUsername() {
        return this.username;
    }

    public byte[] getPasswordSalt() {
        return this.passwordSalt;
    }

    public boolean isLdap() {
        return this.ldap;
    }

    @Override
    public void fromObject(Object o) {
        // The inherited response state is copied before this class's own fields.
        super.fromObject(o);
        final PasswordSaltResponseMessage msg = (PasswordSaltResponseMessage) o;
        this.username = msg.username;
        this.passwordSalt = msg.passwordSalt;
        this.ldap = msg.ldap;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ username=" + this.username + ", passwordSalt=" + this.passwordSalt + ", ldap=" + this.ldap + " ]";
    }
}
