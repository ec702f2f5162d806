package com.renrilin.crypto;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * A public key held in its X.509 encoding, so that it can be sent in a message and stored; the key is rebuilt from
 * the encoding by its algorithm.
 */
public class X509PublicKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String algorithm;

    private final byte[] encoded;

    public X509PublicKey(PublicKey key) {
        this.algorithm = key.getAlgorithm();
        this.encoded = key.getEncoded();
    }

    public PublicKey getPublicKey() throws CryptoException {
        try {
            return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new CryptoException("Unable to rebuild the " + algorithm + " public key, " + e, e);
        }
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public String toString() {
        return algorithm + ":" + Base64.getEncoder().encodeToString(encoded);
    }
}
