/*
 * Checks PasswordUtil's strength grades on passwords from null to a long mixed one, valid against
 * a GOOD threshold, and the length and characters of generatePassword.
 */
package com.renrilin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.auth.PasswordUtil.Strength;

import org.junit.Test;

public class PasswordUtilTest {

    @Test
    public void strengthRuleAndGeneratedPasswords() {
        assertEquals(Strength.VERY_WEAK, PasswordUtil.getPasswordStrength(null));
        // Four characters of every class still grade very weak, so length weighs before mix.
        assertEquals(Strength.VERY_WEAK, PasswordUtil.getPasswordStrength("Ab1!"));
        assertEquals(Strength.VERY_WEAK, PasswordUtil.getPasswordStrength("abcdef"));
        // Eight lowercase letters grade weak; replacing two with digits, as in the next line,
        // grades good.
        assertEquals(Strength.WEAK, PasswordUtil.getPasswordStrength("abcdefgh"));
        assertEquals(Strength.GOOD, PasswordUtil.getPasswordStrength("abcdef12"));
        assertEquals(Strength.STRONG, PasswordUtil.getPasswordStrength("StrongBad!"));
        assertEquals(Strength.VERY_STRONG, PasswordUtil.getPasswordStrength("Str0ngBad!Long"));

        // valid passes at or above the given strength: STRONG passes GOOD, WEAK fails it.
        assertTrue(PasswordUtil.valid("StrongBad!", Strength.GOOD));
        assertFalse(PasswordUtil.valid("abcdefgh", Strength.GOOD));

        // Letters and digits only: the password goes into regex replacement strings.
        String password = PasswordUtil.generatePassword(8);
        assertEquals(8, password.length());
        // The digits 0 and 1 never appear; only 2 to 9 are allowed.
        assertTrue(password, password.matches("[a-zA-Z2-9]{8}"));
    }
}
