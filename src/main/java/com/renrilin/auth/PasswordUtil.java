/*
 * Scores a password by the kinds of characters it mixes and by its length, maps the score to a
 * Strength and compares it against a minimum. It also builds random passwords from a fixed
 * alphabet, using one shared SecureRandom.
 */
package com.renrilin.auth;

import java.security.SecureRandom;

/**
 * Password strength and random passwords.
 */
public class PasswordUtil {

    /**
     * The alphabet has 57 characters: 25 lower case letters, 24 upper case letters and the digits
     * 2 to 9.
     */
    private static final String PASSWORD_CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * From weakest to strongest.
     */
    public enum Strength {
        VERY_WEAK, WEAK, GOOD, STRONG, VERY_STRONG
    }

    /**
     * One point for each kind of character used (lower case, upper case, digit, other), one for a length of 8 or
     * more and one more for 12 or more. Shorter than 6 characters is always VERY_WEAK; otherwise up to 1 point is
     * VERY_WEAK, 2 WEAK, 3 GOOD, 4 STRONG and 5 or 6 VERY_STRONG. "StrongBad!" (three kinds, 10 characters) is STRONG.
     */
    public static Strength getPasswordStrength(String password) {
        // Null is scored, not rejected: null and every password under 6 characters come out
        // VERY_WEAK.
        if (password == null || password.length() < 6) {
            return Strength.VERY_WEAK;
        }
        boolean lower = false, upper = false, digit = false, other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Each character counts only for the first kind it matches, so a space or a
            // punctuation mark falls to other.
            if (Character.isLowerCase(c))
                lower = true;
            else if (Character.isUpperCase(c))
                upper = true;
            else if (Character.isDigit(c))
                digit = true;
            else
                other = true;
        }
        int points = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        if (password.length() >= 8)
            points++;
        if (password.length() >= 12)
            points++;
        if (points <= 1)
            return Strength.VERY_WEAK;
        // Points index the enum starting from one: 2 gives values()[1], which is WEAK, and 6 is
        // capped to 5 and gives VERY_STRONG. For example, "abc123" scores 2 (lower case and digit)
        // and is WEAK.
        return Strength.values()[Math.min(points, 5) - 1];
    }

    /**
     * @return true when the password is at least as strong as the given strength
     */
    public static boolean valid(String password, Strength minimum) {
        // Relies on the enum order, weakest first.
        return getPasswordStrength(password).compareTo(minimum) >= 0;
    }

    /**
     * A random password of letters and digits (leaving out those easily mistaken for each other: l, I, O, 0, 1).
     */
    public static String generatePassword(int length) {
        StringBuilder sb = new StringBuilder(length);
        // A length of 0 gives an empty string, and a negative length already throws in the
        // StringBuilder constructor.
        for (int i = 0; i < length; i++) {
            sb.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }
}
