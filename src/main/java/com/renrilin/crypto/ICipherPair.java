package com.renrilin.crypto;

import java.nio.ByteBuffer;

/**
 * A symmetric cipher for both directions: each call encrypts or decrypts one whole message or block.
 */
public interface ICipherPair {

    default byte[] encrypt(byte[] input) throws CryptoException {
        return encrypt(input, 0, input.length);
    }

    byte[] encrypt(byte[] input, int offset, int length) throws CryptoException;

    default byte[] decrypt(byte[] input) throws CryptoException {
        return decrypt(input, 0, input.length);
    }

    byte[] decrypt(byte[] input, int offset, int length) throws CryptoException;

    /**
     * Encrypts the remaining bytes of input into output; both positions advance.
     * 
     * @return the number of bytes written to output
     */
    int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;

    /**
     * Decrypts the remaining bytes of input into output; both positions advance.
     * 
     * @return the number of bytes written to output
     */
    int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;

    /**
     * @return the largest output that encrypting inputLength bytes gives
     */
    int getEncryptOutputSize(int inputLength);

    /**
     * @return the largest output that decrypting inputLength bytes gives
     */
    int getDecryptOutputSize(int inputLength);
}
