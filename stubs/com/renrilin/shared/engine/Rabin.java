/*
 * Stand-in for the product's native Rabin file blocker, which no registry serves. Written for this project from
 * its one caller, com.renrilin.backup.util.RabinFileBlockBuilder, with only the members it calls: content-defined
 * chunking of a byte stream by a polynomial rolling hash over the last WINDOW bytes. A block ends where the hash's
 * top MASK_BITS bits are all zero, but never before MIN_BLOCK_SIZE bytes and always at MAX_BLOCK_SIZE bytes. The
 * hash starts afresh at each block, so the same content gives the same blocks wherever it stands, and a change
 * moves only the boundaries near it.
 */
package com.renrilin.shared.engine;

import java.util.Arrays;

public class Rabin implements AutoCloseable {

    private static final int MIN_BLOCK_SIZE = 8 * 1024;
    private static final int MAX_BLOCK_SIZE = 64 * 1024;
    private static final int WINDOW = 48;
    private static final int MASK_BITS = 13;
    private static final long PRIME = 0x100000001B3L;
    private static final long PRIME_POW_WINDOW;

    static {
        long pow = 1;
        for (int i = 0; i < WINDOW; i++) {
            pow *= PRIME;
        }
        PRIME_POW_WINDOW = pow;
    }

    private final byte[] window = new byte[WINDOW];
    private int windowPos;
    private long hash;
    /** Bytes pushed since the last reset. */
    private long position;
    private long blockStart;

    private Rabin() {
    }

    public static Rabin create_file_blocker() {
        return new Rabin();
    }

    public int getMinBlockSize() {
        return MIN_BLOCK_SIZE;
    }

    public int getMaxBlockSize() {
        return MAX_BLOCK_SIZE;
    }

    /**
     * Takes the first length bytes and returns the stream offsets (counted from the last reset) at which the blocks
     * completed by them end.
     */
    public long[] pushBytes(byte[] bytes, int length) {
        long[] ends = new long[length / MIN_BLOCK_SIZE + 1];
        int count = 0;
        for (int i = 0; i < length; i++) {
            int in = bytes[i] & 0xff;
            int out = window[windowPos] & 0xff;
            window[windowPos] = bytes[i];
            windowPos = (windowPos + 1) % WINDOW;
            hash = hash * PRIME + in - out * PRIME_POW_WINDOW;
            position++;
            long blockLength = position - blockStart;
            if ((blockLength >= MIN_BLOCK_SIZE && (hash >>> (64 - MASK_BITS)) == 0) || blockLength >= MAX_BLOCK_SIZE) {
                if (count == ends.length) {
                    ends = Arrays.copyOf(ends, count * 2);
                }
                ends[count++] = position;
                startBlock();
            }
        }
        return Arrays.copyOf(ends, count);
    }

    /** Treats the next bytes as the start of a new file. */
    public void reset() {
        position = 0;
        startBlock();
    }

    private void startBlock() {
        blockStart = position;
        hash = 0;
        windowPos = 0;
        Arrays.fill(window, (byte) 0);
    }

    @Override
    public void close() {
    }
}
