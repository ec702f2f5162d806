package com.renrilin.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Salted one-way hashes of passwords. A hash is stored as "hash:salt", both Base64, so it carries the salt needed to
 * check a password against it.
 */
public class StringHasher {

    public static final StringHasher C42 = new StringHasher("SHA-256", 16);

    private static final SecureRandom random = new SecureRandom();

    private final String algorithm;
    private final int saltLength;

    private StringHasher(String algorithm, int saltLength) {
        this.algorithm = algorithm;
        this.saltLength = saltLength;
    }

    /**
     * Hashes with a new random salt.
     */
    public String hash(String password) {
        byte[] salt = new byte[saltLength];
        random.nextBytes(salt);
        return hash(password, salt);
    }

    public String hash(String password, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(salt);
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            Base64.Encoder encoder = Base64.getEncoder();
            return encoder.encodeToString(hash) + ":" + encoder.encodeToString(salt);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }

    /** Hashes with a salt given as Base64 text (the form the hashes carry; Authorizer's authority rules). */
    public String hash(String password, String salt) {
        return hash(password, Base64.getDecoder().decode(salt));
    }

    /**
     * @return the salt of a hash made by {@link #hash(String, byte[])}
     * @throws IllegalArgumentException if the text is no salted hash
     */
    public byte[] getSalt(String hashSalt) {
        int i = hashSalt.lastIndexOf(':');
        if (i < 0) {
            throw new IllegalArgumentException("Not a salted hash");
        }
        return Base64.getDecoder().decode(hashSalt.substring(i + 1));
    }

    /**
     * @return true if the password hashes, with the salt of hashSalt, to hashSalt
     */
    public static boolean checkPassword(String password, String hashSalt) {
        if (password == null || hashSalt == null || hashSalt.lastIndexOf(':') < 0) {
            return false;
        }
        return C42.hash(password, C42.getSalt(hashSalt)).equals(hashSalt);
    }
}
