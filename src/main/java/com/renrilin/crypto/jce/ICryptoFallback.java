package com.renrilin.crypto.jce;

/**
 * What the engine hands to a password-based archive key encryptor for the case where the platform's cryptography
 * cannot do the cipher itself (BackupManagerContext carries it). The V1 encryptor uses the product's own Blowfish,
 * which needs no fallback, so nothing is asked of it yet.
 */
public interface ICryptoFallback {
}
