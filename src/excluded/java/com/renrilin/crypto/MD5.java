/*
 * Keeps one MessageDigest that callers feed in pieces and can read at any point; reading never
 * ends the running hash, and init() discards it for a fresh one.
 */
package com.renrilin.crypto;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A reusable MD5 hash, written from its callers (BlockManifest, BlockArchive, DeltaBlockOutputStream and
 * BackupSource, RestoreTool): init() starts over, update() adds bytes, getValue() gives the hash of the bytes
 * added since init() without ending it (more bytes may follow).
 */
public class MD5 {

    private MessageDigest digest;

    public MD5() {
        init();
    }

    public void init() {
        try {
            // A platform without MD5 surfaces as an unchecked IllegalStateException, so callers
            // handle no checked exception.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    public void update(byte[] bytes) {
        digest.update(bytes);
    }

    public void update(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
    }

    /**
     * @return the 16-byte hash of the bytes added since init()
     */
    public byte[] getValue() {
        try {
            // Digesting a clone leaves the running state untouched: update "ab", read, update "c",
            // read gives the hash of "abc".
            return ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("MD5 digest cannot be copied", e);
        }
    }

    /**
     * @return the hash of the buffer's bytes from its position to its limit (the buffer is left as it was)
     */
    public static byte[] generateChecksum(ByteBuffer buffer) {
        MD5 md5 = new MD5();
        // duplicate() shares the bytes but has its own position, so consuming it does not move the
        // caller's buffer.
        md5.digest.update(buffer.duplicate());
        return md5.getValue();
    }
}
