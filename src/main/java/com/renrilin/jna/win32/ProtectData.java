/*
 * Wraps the JNA platform helpers for Windows data protection behind IProtectData, turning their
 * runtime failures into CryptoException.
 */
package com.renrilin.jna.win32;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.IProtectData;
import com.sun.jna.platform.win32.Crypt32Util;

/**
 * Windows' data protection (CryptProtectData) for the account the service runs as; Windows only.
 */
public class ProtectData implements IProtectData {

    @Override
    public byte[] protect(byte[] data) throws CryptoException {
        try {
            // Data protected this way can only be unprotected under the same user account.
            return Crypt32Util.cryptProtectData(data);
        } catch (RuntimeException e) {
            // The cause's text is added to the message, and the cause is kept for its stack trace.
            throw new CryptoException("Unable to protect data, " + e, e);
        }
    }

    @Override
    public byte[] unprotect(byte[] data) throws CryptoException {
        try {
            return Crypt32Util.cryptUnprotectData(data);
        } catch (RuntimeException e) {
            throw new CryptoException("Unable to unprotect data, " + e, e);
        }
    }
}
