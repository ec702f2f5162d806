package com.renrilin.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * An {@link ICipherPair} over two initialized JCE ciphers, one in encrypt and one in decrypt mode. Each call is one
 * doFinal, so the ciphers start from their initial state (key and IV) for every message. A cipher is used by one
 * thread at a time.
 */
public class CipherPair implements ICipherPair {

    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final int keyLengthInBits;

    public CipherPair(Cipher encryptCipher, Cipher decryptCipher, int keyLengthInBits) {
        this.encryptCipher = encryptCipher;
        this.decryptCipher = decryptCipher;
        this.keyLengthInBits = keyLengthInBits;
    }

    public byte[] encrypt(byte[] input) throws CryptoException {
        return encrypt(input, 0, input.length);
    }

    public byte[] decrypt(byte[] input) throws CryptoException {
        return decrypt(input, 0, input.length);
    }

    @Override
    public byte[] encrypt(byte[] input, int offset, int length) throws CryptoException {
        synchronized (encryptCipher) {
            try {
                return encryptCipher.doFinal(input, offset, length);
            } catch (GeneralSecurityException e) {
                throw newCryptoException("encrypt", e);
            }
        }
    }

    @Override
    public byte[] decrypt(byte[] input, int offset, int length) throws CryptoException {
        synchronized (decryptCipher) {
            try {
                return decryptCipher.doFinal(input, offset, length);
            } catch (GeneralSecurityException e) {
                throw newCryptoException("decrypt", e);
            }
        }
    }

    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        synchronized (encryptCipher) {
            try {
                return encryptCipher.doFinal(input, output);
            } catch (GeneralSecurityException e) {
                throw newCryptoException("encrypt", e);
            }
        }
    }

    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        synchronized (decryptCipher) {
            try {
                return decryptCipher.doFinal(input, output);
            } catch (GeneralSecurityException e) {
                throw newCryptoException("decrypt", e);
            }
        }
    }

    @Override
    public int getEncryptOutputSize(int inputLength) {
        synchronized (encryptCipher) {
            return encryptCipher.getOutputSize(inputLength);
        }
    }

    @Override
    public int getDecryptOutputSize(int inputLength) {
        synchronized (decryptCipher) {
            return decryptCipher.getOutputSize(inputLength);
        }
    }

    /**
     * The exception a failed operation throws; a subclass may throw a more specific one.
     */
    protected CryptoException newCryptoException(String operation, GeneralSecurityException e) {
        return new CryptoException("Unable to " + operation + " with " + this + ", " + e, e);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + encryptCipher.getAlgorithm() + ", " + keyLengthInBits + " bit]";
    }
}
