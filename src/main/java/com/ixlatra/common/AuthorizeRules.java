/*
 * Holds values that are set once in the constructor and only read back afterwards. Nothing checks
 * them, so, for example, a minimum length of 0 or less is kept as given.
 */
package com.ixlatra.common;

import java.io.Serializable;

/**
 * How the authority checks a login: against a directory (LDAP) or its own accounts, whether the password is sent
 * hashed (with the salt it gives), whether usernames are email addresses, and the shortest password it accepts.
 */
public class AuthorizeRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean ldap;
    private final boolean hashPassword;
    private final String salt;
    private final boolean usernameIsAnEmail;
    private final int minPasswordLength;

    public AuthorizeRules(boolean ldap, boolean hashPassword, String salt, boolean usernameIsAnEmail, int minPasswordLength) {
        this.ldap = ldap;
        this.hashPassword = hashPassword;
        this.salt = salt;
        this.usernameIsAnEmail = usernameIsAnEmail;
        this.minPasswordLength = minPasswordLength;
    }

    public boolean isLdap() {
        return ldap;
    }

    public boolean isHashPassword() {
        return hashPassword;
    }

    public String getSalt() {
        return salt;
    }

    public boolean isUsernameIsAnEmail() {
        return usernameIsAnEmail;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    @Override
    public String toString() {
        // Shows only whether a salt is present, never its text, so logging the rules does not
        // print the salt.
        return "AuthorizeRules[ ldap=" + ldap + ", hashPassword=" + hashPassword + ", salt=" + (salt != null)
                + ", usernameIsAnEmail=" + usernameIsAnEmail + ", minPasswordLength=" + minPasswordLength + " ]";
    }
}
