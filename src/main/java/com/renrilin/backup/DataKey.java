/*
 * Holds an archive's data key as bytes on top of ByteArray, made in one of three ways: fresh from
 * SecureRandom, decoded from its Base64 text form, or wrapped from raw bytes with an optional
 * length check. getRawKey gives the bytes to IArchiveKey users. encode turns them back into the
 * text the String constructor reads. toString shows only a checksum and the bit count, so the
 * bytes themselves are never printed.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * A data key: the secret an archive's data is encrypted with, 448 bits (56 bytes) when generated. Its text form
 * (encode) is Base64, which is what a custom key is typed, imported and exported as.
 */
public class DataKey extends ByteArray implements Serializable, IArchiveKey {

    private static final long serialVersionUID = 1L;

    /** 448 bits. */
    public static final int KEY_LENGTH = 56;

    /**
     * A new random key.
     */
    public DataKey() {
        // newRandomKey is static so it can run inside the super call, before the object exists;
        // the key always comes out exactly 56 bytes.
        super(newRandomKey());
    }

    /**
     * @param encoded the text form of a key (encode)
     * @throws IllegalArgumentException when the text is no key
     */
    public DataKey(String encoded) {
        // trim lets pasted text with spaces or a newline around it decode; Base64's decoder throws
        // IllegalArgumentException on text outside its alphabet, and a null argument fails on
        // trim.
        super(Base64.getDecoder().decode(encoded.trim()));
        // Whitespace-only text decodes to zero bytes without an error, so it is rejected here.
        if (length() == 0) {
            throw new IllegalArgumentException("Empty data key");
        }
    }

    /**
     * @param require448 whether the key must have all 448 bits
     * @throws IllegalArgumentException when it must and has fewer
     */
    public DataKey(byte[] keyBytes, boolean require448) {
        super(keyBytes);
        // Shorter keys pass when require448 is false, and longer ones always pass; e.g. 32 bytes
        // with require448 fails with "Data key of 256 bits, 448 required".
        if (require448 && keyBytes.length < KEY_LENGTH) {
            throw new IllegalArgumentException("Data key of " + (keyBytes.length * 8) + " bits, 448 required");
        }
    }

    private static byte[] newRandomKey() {
        final byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * @return the key's bytes, which an archive's ciphers are made from (a restore job takes the key as such)
     */
    @Override
    public byte[] getRawKey() {
        return array();
    }

    /**
     * @return the text form of the key
     */
    public String encode() {
        return Base64.getEncoder().encodeToString(array());
    }

    @Override
    public String toString() {
        // Size is in bits: a generated 56-byte key shows size=448.
        return "DataKey[checksum=" + getChecksum() + ", size=" + (length() * 8) + "]";
    }
}
