/*
 * Wraps the JCE SecretKeyFactory in one method and turns its checked failures into
 * CryptoException.
 */
package com.renrilin.archive.key.v2;

import com.renrilin.crypto.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a 256-bit key from a secret text (PBKDF2 with HMAC-SHA256), the same key for the same text and salt.
 */
public class KeyGeneratorV2 {

    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    public byte[] generateKey(String secret, String salt) throws CryptoException {
        try {
            // The salt is taken as UTF-8 bytes, and the 256-bit length gives a 32-byte result. A
            // null secret or salt throws NullPointerException here.
            final PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                    ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Keeps the cause and also puts its text into the message.
            throw new CryptoException("Unable to derive a key, " + e, e);
        }
    }
}
