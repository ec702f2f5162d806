package com.renrilin.backup.util;

import com.renrilin.shared.engine.Rabin;
import com.renrilin.utils.CleanerSupport;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Util class for feeding an input file into a Rabin instance and splitting
 * the file into file blocks.
 * <p>
 * Each finished block is passed to the {@link RabinBlockHandler} as a RabinBlock.
 * A RabinBlock holds a buffer from a fixed-size pool and therefore should be
 * released via releaseBlock() once it has been handled. Call end() after all
 * data has been pushed, and close() when done with the builder.
 */
@CleanupObligation
public class RabinFileBlockBuilder implements AutoCloseable {
    /**
     * Every pooled buffer is kept here so resetAllBuffers can refill the queue even while blocks
     * are still outstanding.
     */
    private final ByteBuffer[] allBuffers;
    private final BlockingQueue<ByteBuffer> bufferQueue;

    private final RabinBlockHandler handler;

    private Rabin rabin;
    private ByteBuffer currentBlockBuffer;
    private long bytesBlockedSoFar = 0;

    private final Cleaner.Cleanable cleanable;

    // lock the block min / max sizes to whatever Rabin says at class load time.
    public static final int MIN_BLOCK_SIZE;
    private static final int MAX_BLOCK_SIZE;

    static {
        // A throwaway Rabin is created only to read the block size limits, then closed at once.
        Rabin rabin = Rabin.create_file_blocker();
        MIN_BLOCK_SIZE = rabin.getMinBlockSize();
        MAX_BLOCK_SIZE = rabin.getMaxBlockSize();
        rabin.close();
    }

    /**
     * @param handler the processor for finished blocks
     * @param size   the maximum number of RabinBlock instances that may be generated
     *               concurrently
     */
    public RabinFileBlockBuilder(RabinBlockHandler handler, int size) {
        Preconditions.checkNotNull(handler);
        this.rabin = Rabin.create_file_blocker();

        this.handler = handler;
        this.bufferQueue = new ArrayBlockingQueue<>(size);
        this.allBuffers = new ByteBuffer[size];
        for (int i = 0; i < size; ++i) {
            // Each buffer is sized to the maximum block size so that a whole block fits in one
            // pooled buffer.
            allBuffers[i] = ByteBuffer.allocate(MAX_BLOCK_SIZE);

            this.bufferQueue.add(allBuffers[i]);
        }

        // Registered so the cleaner can still run cleanup if close() is never called.
        this.cleanable = CleanerSupport.registerCloseable(this);
    }

    @Override
    @DischargesObligation
    public void close() {
        // Close is idempotent: a null rabin means it has already run, so the cleanable runs only
        // once.
        if (rabin == null) {
            return;
        }
        rabin.close();
        rabin = null;
        cleanable.clean();
    }

    /**
     * Pushes the input byte array into Rabin; each finished block is passed to
     * the handler as a RabinBlock.  Each RabinBlock holds a reference to a buffer
     * and therefore should be released via releaseBlock() method.
     *
     * @param bytes input bytes to be split into file blocks by Rabin
     */
    public void push(byte[] bytes) throws RabinBlockHandlerException {
        push(bytes, bytes.length);
    }

    /**
     * Pushes the input byte array into Rabin; each finished block is passed to
     * the handler as a RabinBlock.  Each RabinBlock holds a reference to a buffer
     * and therefore should be released via releaseBlock() method.
     *
     * @param bytes  input bytes to be split into file blocks by Rabin
     * @param length number of bytes read from the input buffer
     */
    public void push(byte[] bytes, int length) throws RabinBlockHandlerException {
        long[] offsets = rabin.pushBytes(bytes, length);
        int posInBytes = 0;
        for (long offset : offsets) {
            // Offsets are absolute stream positions. bytesBlockedSoFar also counts leftovers from
            // earlier pushes, so this is only this array's share of the block. Example: 1000 bytes
            // so far and an offset of 1500 mean 500 bytes come from this array.
            int lengthInBlock = (int)(offset - bytesBlockedSoFar);
            if (currentBlockBuffer == null) {
                // Blocks until a buffer is free, so push stalls if handled blocks are never
                // released.
                currentBlockBuffer = getBuffer();
            }
            currentBlockBuffer.put(bytes, posInBytes, lengthInBlock);
            bytesBlockedSoFar = offset;
            posInBytes += lengthInBlock;
            processBlock();
        }

        // put any leftover bytes into block and return
        int leftoversLength = length - posInBytes;
        // A buffer is taken even when no bytes are left over; end() skips it because its position
        // is 0.
        if (currentBlockBuffer == null) {
            currentBlockBuffer = getBuffer();
        }
        currentBlockBuffer.put(bytes, posInBytes, leftoversLength);
        bytesBlockedSoFar += leftoversLength;
    }

    /**
     * Call end() after all desired data has been pushed into this builder.
     */
    public void end() throws RabinBlockHandlerException {
        // An empty trailing buffer is never passed to the handler.
        if (currentBlockBuffer != null && currentBlockBuffer.position() > 0) {
            processBlock();
        }
    }

    /**
     * The reset method returns the Rabin to its default state, causing all input bytes
     * to be treated as starting a new file.
     */
    public void reset() {
        if (currentBlockBuffer != null) {
            releaseBuffer(currentBlockBuffer);
        }
        currentBlockBuffer = null;
        rabin.reset();
        bytesBlockedSoFar = 0;
    }

    private void processBlock() throws RabinBlockHandlerException {
        try {
            // Flip so the handler reads from 0 up to the number of bytes written.
            currentBlockBuffer.flip();
            handler.handleBlock(new RabinBlock(currentBlockBuffer, this));
        } finally {
            // Cleared even if the handler throws; ownership of the buffer has passed to the
            // RabinBlock.
            currentBlockBuffer = null;
        }
    }

    private ByteBuffer getBuffer() {
        try {
            ByteBuffer buffer = bufferQueue.take();
            buffer.clear();
            return buffer;
        } catch (InterruptedException e) {
            // An interrupt while waiting for a free buffer surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private void releaseBuffer(ByteBuffer buffer) {
        // A second release passes null because releaseBlock nulls the field, and
        // ArrayBlockingQueue.add rejects null.
        bufferQueue.add(buffer);
    }

    /**
     * Puts every buffer back into the pool, including ones still referenced by unreleased
     * RabinBlocks.
     */
    public void resetAllBuffers() {
        bufferQueue.clear();
        for (ByteBuffer buff : allBuffers) {
            bufferQueue.add(buff);
        }
    }

    /**
     * Representation of a block of a file.
     */
    public static class RabinBlock {
        private ByteBuffer block;
        private final RabinFileBlockBuilder builder;

        RabinBlock(ByteBuffer buffer, RabinFileBlockBuilder builder) {
            this.block = buffer;
            this.builder = builder;
        }

        /**
         * Get a ByteBuffer holding the byte data for this block.
         *
         * @return byte buffer containing this block's bytes.
         */
        public ByteBuffer getBlockData() {
            return block;
        }

        /**
         * Release the buffer for this block back into the pool.
         */
        public void releaseBlock() {
            builder.releaseBuffer(block);
            // After release, getBlockData returns null.
            block = null;
        }
    }
}
