package com.renrilin.crypto;

/**
 * Protects data that the client keeps on this computer (its universal storage's values) so that it cannot be read
 * off the disk elsewhere: Windows' data protection of the service's account, else a key of this computer.
 */
public interface IProtectData {

    byte[] protect(byte[] data) throws CryptoException;

    byte[] unprotect(byte[] data) throws CryptoException;
}
