/*
 * Streams a file through an MD5Digest in 64 KiB reads and calls the throttler after each read. A
 * 200 KiB file normally takes four reads (64+64+64+8) and four throttle calls, while an empty file
 * gets none and yields the MD5 of no input.
 */
package com.renrilin.hash;

import com.renrilin.crypto.MD5Value;
import com.renrilin.throttle.IThrottlerInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MD5 of a whole file, read in blocks, pausing through the throttler between blocks.
 */
public class ThrottledMD5FileHasher {

    private static final int BLOCK_SIZE = 64 * 1024;

    private final IThrottlerInstance throttler;

    public ThrottledMD5FileHasher(IThrottlerInstance throttler) {
        this.throttler = throttler;
    }

    /**
     * @throws java.io.FileNotFoundException when the file is not there (or cannot be opened)
     */
    public MD5Value generateFileChecksum(File file) throws IOException {
        MD5Digest digest = new MD5Digest();
        byte[] buffer = new byte[BLOCK_SIZE];
        // try-with-resources closes the stream even when a read or the throttler throws.
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
                throttler.throttle();
            }
        }
        return digest.digest();
    }
}
