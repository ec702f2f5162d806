/*
 * A generated SecurityKey opened with KEY1_PASSWORD gives KEY_LEN_IN_BYTES bytes. Re-encrypted
 * under a new password, it yields the same bytes, including after a rebuild from getBytes, and
 * null for any other password. buildEncryptedKey on that re-encrypted key returns null.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SecurityKeyTest {

    @Test
    public void keyEncryptedWithPasswordComesBackOnlyWithThatPassword() {
        SecurityKey generated = SecurityKey.generateKey();
        byte[] key = generated.getKey(SecurityKey.KEY1_PASSWORD);
        assertEquals(SecurityKey.KEY_LEN_IN_BYTES, key.length);

        SecurityKey encrypted = generated.buildEncryptedKey("correct horse");
        assertArrayEquals(key, encrypted.getKey("correct horse"));
        assertArrayEquals(key, new SecurityKey(encrypted.getBytes()).getKey("correct horse"));

        assertNull(encrypted.getKey("wrong horse"));
        assertNull(encrypted.getKey(""));
        // the re-encrypted key no longer opens with the default password
        assertNull(encrypted.getKey(SecurityKey.KEY1_PASSWORD));
        assertNull(encrypted.buildEncryptedKey("other"));
    }
}
