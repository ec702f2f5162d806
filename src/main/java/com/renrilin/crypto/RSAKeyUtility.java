package com.renrilin.crypto;

import com.renrilin.hash.MD5Digest;

import java.security.PublicKey;

/**
 * Helpers for RSA keys.
 */
public class RSAKeyUtility {

    private RSAKeyUtility() {
    }

    /**
     * @return the MD5 checksum of the key's encoded (X.509) form, which names the key in logs
     */
    public static MD5Value getChecksum(PublicKey publicKey) {
        return MD5Digest.generateChecksum(publicKey.getEncoded());
    }
}
