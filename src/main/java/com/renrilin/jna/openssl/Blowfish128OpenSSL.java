/*
 * Adds nothing to Blowfish128: the constructor passes the key straight through, and every
 * operation is the parent's.
 */
package com.renrilin.jna.openssl;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;

/**
 * The Blowfish 128 cipher (CBC, PKCS#5 padding, zero IV) for one key, as Blowfish128CryptoUtility caches it per key.
 * The cipher is the one {@link Blowfish128} runs through the JCE.
 */
public class Blowfish128OpenSSL extends Blowfish128 {

    public Blowfish128OpenSSL(byte[] key) throws CryptoException {
        super(key);
    }
}
