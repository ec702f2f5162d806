package com.ixlatra.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.List;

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
        assertEquals("the same bytes are one key", 1, new HashSet<>(List.of(encrypted, new SecurityKey(encrypted.getBytes()))).size());

        assertNull(encrypted.getKey("wrong horse"));
        assertNull(encrypted.getKey(""));
        // the re-encrypted key no longer opens with the default password
        assertNull(encrypted.getKey(SecurityKey.KEY1_PASSWORD));
        assertNull(encrypted.buildEncryptedKey("other"));
    }
}
