package com.renrilin.crypto.blowfishj;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.CryptoException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode with PKCS#5 padding, keyed by the given bytes: the key is cut or zero-padded to its length in
 * bits. The IV is all zero, so equal input under one key gives equal output. A decrypt whose padding does not check
 * out (most often a wrong key) throws {@link InvalidPaddingException}.
 */
public class BlowfishCBCWithPadding extends CipherPair {

    private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";

    public BlowfishCBCWithPadding(byte[] key, int keyLengthInBits) {
        super(newCipher(Cipher.ENCRYPT_MODE, key, keyLengthInBits), newCipher(Cipher.DECRYPT_MODE, key, keyLengthInBits),
                keyLengthInBits);
    }

    private static Cipher newCipher(int mode, byte[] key, int keyLengthInBits) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, keyLengthInBits / 8), "Blowfish"),
                    new IvParameterSpec(new byte[8]));
            return cipher;
        } catch (GeneralSecurityException e) {
            // Only a key length that Blowfish does not take (below 32 or above 448 bits) gets here.
            throw new IllegalArgumentException("Unable to create " + TRANSFORMATION + " cipher, keyLength=" + keyLengthInBits + ", " + e, e);
        }
    }

    @Override
    protected CryptoException newCryptoException(String operation, GeneralSecurityException e) {
        if (e instanceof BadPaddingException) {
            return new InvalidPaddingException("Invalid padding, unable to " + operation + " with " + this, e);
        }
        return super.newCryptoException(operation, e);
    }

    /**
     * Decrypted data ended in bytes that are no valid padding: the key or the data is wrong.
     */
    public static class InvalidPaddingException extends CryptoException {

        private static final long serialVersionUID = 1L;

        public InvalidPaddingException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
