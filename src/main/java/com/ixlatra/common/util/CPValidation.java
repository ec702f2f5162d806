/*
 * Accepts a password when, after trimming spaces at both ends, it is at least a minimum long: the
 * fixed default, or the length the given rules ask for.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.AuthorizeRules;

/**
 * Checks of what a user enters.
 */
public final class CPValidation {

    /** the shortest password accepted when the authority gives no rule */
    public static final int MIN_PASSWORD_LENGTH = 6;

    private CPValidation() {
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.trim().length() >= MIN_PASSWORD_LENGTH;
    }

    public static boolean isValidPassword(String password, AuthorizeRules rules) {
        // The rule's minimum is raised to at least 1, so a rule of 0 still rejects a blank
        // password: "  " trims to length 0 and fails.
        return password != null && password.trim().length() >= Math.max(1, rules.getMinPasswordLength());
    }
}
