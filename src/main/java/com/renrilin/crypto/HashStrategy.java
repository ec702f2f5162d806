package com.renrilin.crypto;

import java.io.Serializable;

/**
 * How a password is hashed with its salt (the iterated hash), how hash and salt are written out, and which stored
 * "hash:salt" values it takes as valid.
 */
public abstract class HashStrategy implements Serializable
{
    abstract String finalizePassword(byte[] hash);

    abstract String finalizeSalt(byte[] salt);

    abstract byte[] hash(byte[] password, byte[] salt, int iterations);

    public abstract boolean isValidHash(String hashSalt);
}
