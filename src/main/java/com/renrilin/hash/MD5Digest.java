/*
 * Wraps one java.security MessageDigest for MD5 and returns results as MD5Value. The update
 * methods feed byte arrays, ByteBuffers through a duplicate, and Strings as UTF-8. digest,
 * getChecksum and getBytes each finish the hash and reset it, so calling any two in a row gives
 * the second the hash of no input. The static helpers use a fresh instance per call.
 */
package com.renrilin.hash;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest that is fed in pieces. {@link #digest()} ends the digest and starts a new one. One thread at a time.
 */
public class MD5Digest {

    private final MessageDigest md5;

    public MD5Digest() {
        try {
            // Every Java platform must provide MD5, so this path is not expected to run; it
            // becomes an unchecked error rather than a checked one.
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    public static MD5Value generateChecksum(byte[] bytes) {
        MD5Digest digest = new MD5Digest();
        digest.update(bytes);
        return digest.digest();
    }

    /**
     * The checksum of the remaining bytes of the buffer; the buffer's position does not move.
     */
    public static MD5Value generateChecksum(ByteBuffer bytes) {
        MD5Digest digest = new MD5Digest();
        digest.update(bytes);
        return digest.digest();
    }

    public void update(byte[] bytes) {
        md5.update(bytes);
    }

    public void update(byte[] bytes, int offset, int length) {
        md5.update(bytes, offset, length);
    }

    /**
     * Adds the remaining bytes of the buffer; the buffer's position does not move.
     */
    public void update(ByteBuffer bytes) {
        // The duplicate shares the content but has its own position, which MessageDigest advances
        // to the limit instead of the caller's.
        md5.update(bytes.duplicate());
    }

    /**
     * Adds the UTF-8 bytes of the text.
     */
    public void update(String text) {
        md5.update(text.getBytes(StandardCharsets.UTF_8));
    }

    public void reset() {
        md5.reset();
    }

    /**
     * @return the checksum of what was added since the last reset or digest, and starts over
     */
    public MD5Value digest() {
        return new MD5Value(md5.digest());
    }

    /**
     * Same as {@link #digest()}.
     */
    public MD5Value getChecksum() {
        return digest();
    }

    /**
     * Same as {@link #digest()}, as bytes.
     */
    public byte[] getBytes() {
        return md5.digest();
    }
}
