package com.renrilin.crypto;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;

import java.security.SecureRandom;

/**
 * Blowfish with a key of up to 448 bits (the largest Blowfish key), e.g. a data key or a password.
 */
public class Blowfish448 extends BlowfishCBCWithPadding {

    private static final SecureRandom random = new SecureRandom();

    public Blowfish448(byte[] key) {
        this(key, 448);
    }

    public Blowfish448(byte[] key, int keyLengthInBits) {
        super(key, keyLengthInBits);
    }

    /**
     * @return a new random key of the given length
     */
    public static byte[] generateKey(int keyLengthInBits) {
        byte[] key = new byte[keyLengthInBits / 8];
        random.nextBytes(key);
        return key;
    }
}
