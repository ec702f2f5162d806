/*
 * Encrypts and decrypts storage values with AES-GCM under one key fixed at construction. protect
 * writes the nonce first, then the ciphertext with its tag. unprotect splits that same layout back
 * apart. Each call takes a new Cipher, so calls share only the key and the random source.
 */
package com.renrilin.service.storage;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.IProtectData;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the values of the client's local storage with a key of this computer (AES-GCM; a random nonce leads each
 * protected value).
 */
public class LevelDbObfuscator implements IProtectData {

    /**
     * Twelve bytes is the usual GCM nonce size. unprotect reads exactly this many bytes from the
     * front of a value.
     */
    private static final int NONCE_BYTES = 12;
    /**
     * doFinal appends a 16-byte tag, so a protected value is 28 bytes longer than its input. For
     * example, 5 bytes of data give 12 + 5 + 16 = 33.
     */
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public LevelDbObfuscator(byte[] key) {
        // The key's length selects AES-128, AES-192 or AES-256. A length AES does not accept is
        // only rejected at cipher init, where it surfaces as a CryptoException.
        this.key = new SecretKeySpec(key, "AES");
    }

    @Override
    public byte[] protect(byte[] data) throws CryptoException {
        final byte[] nonce = new byte[NONCE_BYTES];
        // Every call draws a fresh nonce, so protecting the same value twice gives different
        // bytes. GCM requires that a nonce never repeat under one key.
        random.nextBytes(nonce);
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            final byte[] sealed = cipher.doFinal(data);
            final byte[] out = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
            System.arraycopy(sealed, 0, out, NONCE_BYTES, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Unable to protect data, " + e, e);
        }
    }

    @Override
    public byte[] unprotect(byte[] data) throws CryptoException {
        // Only the nonce length is checked here. Data shorter than nonce plus tag, or data changed
        // in any byte, fails tag verification in doFinal and becomes a CryptoException.
        if (data.length < NONCE_BYTES) {
            throw new CryptoException("Protected data too short, length=" + data.length);
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read in place from the first 12 bytes, and only the bytes after it are
            // decrypted, so the input is not copied.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES));
            return cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Unable to unprotect data, " + e, e);
        }
    }
}
