/*
 * Stores an in-memory byte array as a single source block, or reuses a stored block with identical
 * content. saveSpecialData computes a rolling weak checksum and a strong checksum derived from
 * MD5. It checks the cache with the weak value and length first, and only then asks for a block
 * matching both checksums. On a miss the Delegate writes a new block flagged as special data, and
 * the block is added to the cache at once so the same bytes later resolve to it.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.source.BlockLookupCache;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.hash.MD5Digest;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BackupHandlerSaveSpecialDataHelper {

    private static final Logger log = LoggerFactory.getLogger(BackupHandlerSaveSpecialDataHelper.class);

    private final Delegate delegate;

    public BackupHandlerSaveSpecialDataHelper(final Delegate delegate) {
        this.delegate = delegate;
    }

    public BackupHandler.BlockNumChecksumPair saveSpecialData(final FileTodo fileTodo,
                                                              final byte[] data,
                                                              final BackupCiphers backupCiphers,
                                                              final BackupId backupId,
                                                              final BlockLookupCache blockCache)
            throws IOException, CryptoException {
        final int sourceLen = data.length;

        // The weak checksum plus length gate the lookup; the full match, which also compares the
        // strong checksum, is tried only when the cache reports a weak hit.
        final int weakChecksum = RollingChecksum.calculate(data);
        // The raw MD5 bytes are combined with the ciphers and backup id to derive the strong
        // checksum stored with the block.
        final MD5Value strongChecksum = HashStrategyHandler.getSourceFileChecksum(
                MD5Digest.generateChecksum(data).array(),
                backupCiphers,
                backupId);
        // -1 means no match; the test below treats any non-negative number as an existing block.
        long blockNumber = -1;
        if (blockCache.containsWeak(weakChecksum, sourceLen)) {
            blockNumber = blockCache.getMatchingBlock(
                    weakChecksum,
                    strongChecksum,
                    sourceLen);
        }

        if (blockNumber > -1) {
            log.trace("saveBlock: Found existing block: {}", blockNumber);
            return new BackupHandler.BlockNumChecksumPair(blockNumber, strongChecksum);
        } else {
            final ByteBuffer bytes = ByteBuffer.wrap(data);
            // Equals data.length, because a freshly wrapped buffer spans the whole array.
            final int sourceLength = bytes.remaining();
            final SourceBlock block = new SourceBlock(sourceLength, weakChecksum, strongChecksum);
            // The true argument marks this block as special data for the delegate.
            blockNumber = delegate.addNewBlock(fileTodo, bytes, block, true);
            // Registering the new block right away lets a later call with identical bytes and the
            // same cache find it instead of writing it again.
            blockCache.addToCache(blockNumber, sourceLength, weakChecksum, strongChecksum);

            // The returned number is read from the block object, not from the delegate's return
            // value.
            return new BackupHandler.BlockNumChecksumPair(block.getBlockNumber(), strongChecksum);
        }
    }


    /**
     * Writes the block content and returns the block number that is then put into the lookup
     * cache.
     */
    public static interface Delegate {
        long addNewBlock(final FileTodo fileTodo,
                         final ByteBuffer fileContent,
                         final SourceBlock block,
                         final boolean specialData)
                throws IOException;
    }
}
