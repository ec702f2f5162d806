/*
 * Holds a private key with its certificate chain. The chain array is cloned on the way in and on
 * the way out, so callers cannot change the stored array.
 */
package com.renrilin.pki.keystore;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, the first certificate being the key's own.
 */
public class PrivateKeyAndCert {

    public final PrivateKey privateKey;
    private final X509Certificate[] certs;

    public PrivateKeyAndCert(PrivateKey privateKey, X509Certificate... certs) {
        this.privateKey = privateKey;
        this.certs = certs.clone();
    }

    public X509Certificate[] certArray() {
        return certs.clone();
    }
}
