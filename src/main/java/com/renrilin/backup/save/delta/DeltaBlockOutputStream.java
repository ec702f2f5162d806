/*
 * Splits written bytes into backup blocks, reusing blocks the lookup cache already knows and
 * passing new ones to a block handler. Data is appended to one buffer in which start marks the
 * first byte not yet in a block, position is the scan cursor and end is the end of valid data.
 * Each write first compares the data with the next block of the previous version, taken from
 * ExistingBlocks. Off that track, with rolling enabled, it slides weak checksums of each block
 * size one byte at a time to find a cached block anywhere. Unmatched bytes become default-size
 * blocks, and finish() saves the tail and returns the block numbers and checksums.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.source.BlockLookupCache;
import com.renrilin.backup.manifest.source.ExistingBlock;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.hash.MD5Digest;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class DeltaBlockOutputStream extends OutputStream {
    private static final Logger log = LoggerFactory.getLogger(DeltaBlockOutputStream.class);
    /**
     * Sentinel for previousDefaultBlockWeakChecksum; if a window's real weak checksum were -1, it
     * would simply be recalculated in addBlock.
     */
    private static final int PREVIOUS_WEAK_NOT_SET = -1;

    private final BackupCiphers ciphers;
    /**
     * Taken from the first entry of BlockSizes; unmatched data is cut into blocks of this size,
     * and the buffer must hold at least three of them.
     */
    private final int defaultBlockSize;

    private final IDeltaBlockStreamHandler blockHandler;
    private final BlockLookupCache blockLookupCache;
    private final IDeltaBlocksContext context;
    private final Duration deltaDuration;
    private long startTime;
    private final ExistingBlocks existingBlocks;
    private final boolean rollingEnabled;
    /**
     * True when the previous version has no blocks; in that case no resync with ExistingBlocks is
     * attempted after a match.
     */
    private final boolean newFile;
    /**
     * Block expected next if the new data follows the previous version; it becomes null once a
     * comparison fails and stays null until ExistingBlocks resyncs after matches.
     */
    private ExistingBlock onTrackBlock;

    /**
     * With rolling enabled, exactly one of rollingEntry and rollingEntries is set, depending on
     * whether one or several block sizes are configured; with rolling off, both are null.
     */
    private final RollingEntry[] rollingEntries;
    private final RollingEntry rollingEntry;
    private final boolean singleRolling;

    /**
     * blockMd5 is reused for each block's strong checksum, fileMd5 covers every byte written, and
     * sourceBlocksMd5 covers the strong checksums of the emitted blocks in output order.
     */
    private final MD5Digest blockMd5 = new MD5Digest();
    private final MD5Digest fileMd5 = new MD5Digest();
    private final MD5Digest sourceBlocksMd5 = new MD5Digest();
    /**
     * Numbers of all emitted blocks, new and reused, in file order.
     */
    private final TLongArrayList blockNumbers = new TLongArrayList();

    private boolean closed;

    private final DeltaBlockStats stats = new DeltaBlockStats();

    private final byte[] singleByte = new byte[1];

    /**
     * Shared by all rolling entries; indices below start hold data already saved, and fillBuffer
     * reclaims them.
     */
    private final byte[] buffer;
    /**
     * start <= position <= end; bytes from start up to position have been scanned but not saved,
     * and stay shorter than defaultBlockSize between iterations.
     */
    private int position;
    private int start;
    private int end;
    /**
     * False until the rolling windows are set up at position; cleared after each match so the
     * windows restart behind the matched block.
     */
    private boolean initialized;

    // weak checksum of the current default-size rolling window, kept so a default-size block can be added
    // without calculating its weak checksum again
    private int previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
    /**
     * Byte count of deltaDuration at construction, so getBytes reports only this stream's bytes.
     */
    private final long durationInitialBytes;
    private final BackupId backupId;

    private final boolean finer = log.isTraceEnabled();
    /**
     * Incremented only while trace logging is on.
     */
    public int notEnoughDataCount;
    public int compactCount;

    /**
     * Set by helpers just before they rethrow an ArrayIndexOutOfBoundsException; toString, which
     * builds the wrapped exception's message, appends it.
     */
    private String debugMsg;

    public DeltaBlockOutputStream(final BlockLookupCache blockLookupCache, final BlockSizes blockSizes,
            final IDeltaBlockStreamHandler blockHandler, final IDeltaBlocksContext context,
            final ExistingBlocks existingBlocks, final boolean rollingEnabled, final byte[] internalBuffer,
            final BackupCiphers ciphers, final BackupId backupId) throws IOException, InterruptedException {
        this.blockLookupCache = blockLookupCache;
        this.blockHandler = blockHandler;
        this.context = context;
        this.deltaDuration = context.getDeltaDuration();
        this.existingBlocks = existingBlocks;
        this.rollingEnabled = rollingEnabled;
        this.durationInitialBytes = deltaDuration.getBytes();
        this.ciphers = ciphers;
        this.backupId = backupId;

        // The cache indices must be ready before any lookup made here or in write.
        blockLookupCache.ensureIndicesInitialized();

        if (internalBuffer != null) {
            buffer = internalBuffer;
        } else {
            buffer = new byte[2 * 1024 * 1024];
        }

        newFile = !existingBlocks.hasExistingBlocks();

        defaultBlockSize = blockSizes.first();
        // Rejects buffers shorter than three default blocks; with the 2 MiB default buffer,
        // defaultBlockSize may be at most 699050 bytes.
        if (buffer.length < 3 * defaultBlockSize) {
            throw new DeltaBlockOutputStreamException("Internal buffer is TOO small for defaultBlockSize="
                    + defaultBlockSize + ", " + this);
        }

        // isDefaultBlockSize marks the entry whose weak checksum getMatchingBlock may keep for
        // reuse when that window is later saved as a plain block.
        if (rollingEnabled) {
            if (blockSizes.size() == 1) {
                singleRolling = true;
                final int blockSize = blockSizes.first();
                final RollingChecksum checksum = new RollingChecksum();
                rollingEntry = new RollingEntry(buffer, blockSize, checksum, (blockSize == defaultBlockSize));
                rollingEntries = null;
            } else {
                singleRolling = false;
                rollingEntry = null;
                rollingEntries = new RollingEntry[blockSizes.size()];
                int i = 0;
                for (final int blockSize : blockSizes) {
                    final RollingChecksum checksum = new RollingChecksum();
                    rollingEntries[i] = new RollingEntry(buffer, blockSize, checksum, (blockSize == defaultBlockSize));
                    i++;
                }
            }
        } else {
            singleRolling = false;
            rollingEntry = null;
            rollingEntries = null;
        }

        // Starts on track with the first block of the previous version, or with null when there is
        // none.
        this.onTrackBlock = existingBlocks.getNextBlock();

        this.context.check();
    }

    @Override
    public final void close() {
        try {
            super.close();
        } catch (final IOException e) {
        }
        closed = true;
    }

    // tracks elapsed time even when no bytes were processed
    private void trackTime() {
        deltaDuration.addTime(System.currentTimeMillis() - startTime);
    }

    private void trackTimeAndBytes(final long bytes) {
        deltaDuration.addTimeAndBytes(System.currentTimeMillis() - startTime, bytes);
    }

    /**
     * Counts bytes of both new and reused blocks, because both paths call trackTimeAndBytes.
     */
    public final long getBytes() {
        return deltaDuration.getBytes() - durationInitialBytes;
    }

    @Override
    public final void write(final int i) throws IOException {
        // Reuses one array so a single-byte write allocates nothing.
        singleByte[0] = (byte) (i & 0xff);
        write(singleByte, 0, 1);
    }

    @Override
    public final void write(final @NotNull byte[] b, final int off, final int len) throws IOException {
        // Writes after close are dropped, though context.check() still runs.
        if (closed) {
            if (finer) {
                log.trace("Delta block stream is closed!  Ignoring data. " + this);
            }
            context.check();
            return;
        }

        final boolean finer = this.finer;
        final int defaultBlockSize = this.defaultBlockSize;
        final boolean singleRolling = this.singleRolling;
        final RollingEntry rollingEntry = this.rollingEntry;
        final RollingEntry[] rollingEntries = this.rollingEntries;
        final boolean rollingEnabled = this.rollingEnabled;

        // Time is measured from here and restarted after each block handler call, so time spent in
        // the handler is left out of the duration.
        startTime = System.currentTimeMillis();

        // checksum of the whole file, used for the source file checksum in finish()
        fileMd5.update(b, off, len);

        fillBuffer(b, off, len);

        // don't have enough data for a single block, so we can't bother with saving anything
        // Note: position = start at this point
        // so make sure we only have enough data for a defaultBlockSize
        final int lastRollPos = end - defaultBlockSize;
        // With defaultBlockSize 4096 and 1000 bytes buffered, lastRollPos is -3096, so the bytes
        // wait for later writes or finish().
        if (lastRollPos < 0) {
            if (finer) {
                notEnoughDataCount++;
            }
            // we still need to track time even when we don't have enough data to process a full block
            trackTime();
            return;
        }

        // match carries a found block to the saving step; roll says whether rolling lookup runs in
        // this iteration, and it is turned off while the data stays on track.
        ExistingBlock match = null;
        boolean roll = rollingEnabled;
        try {
            // Each iteration either saves a matched block and jumps past it, or advances position
            // by one byte (rolling) or by one default block (non-rolling).
            while (!closed && position < end) {

                // While earlier blocks matched in order, the next old block is compared directly
                // at position by its strong checksum, without rolling.
                if (onTrackBlock != null) {
                    if ((end - position) < onTrackBlock.blockSize) {
                        if (finer) {
                            notEnoughDataCount++;
                        }
                        // we need to read the next chunk of data, we don't want to draw the next set of ExistingBlocks
                        // at this point because we won't have the data necessary to process the rolling checksums or to
                        // compare with the existing block
                        trackTime();
                        return;
                    }
                    final MD5Value strongChecksum = getStrongChecksum(position, onTrackBlock.blockSize);
                    final boolean equals = ByteArray.equals(onTrackBlock.strongChecksum.array(), strongChecksum.array());
                    // On a match the following old block becomes the next expectation; on a
                    // mismatch the track is dropped and rolling takes over at the same position.
                    if (equals) {
                        roll = false;
                        match = onTrackBlock;
                        onTrackBlock = existingBlocks.getNextBlock();
                        stats.incrementOnTrackCount();
                    } else {
                        onTrackBlock = null;
                        roll = rollingEnabled;
                        stats.incrementOffTrackCount();
                    }
                }

                if (roll) {
                    if (!initialized) {
                        // Windows are set up at position, which equals start here, and need a full
                        // default block of data.
                        if ((end - position) < defaultBlockSize) {
                            if (finer) {
                                notEnoughDataCount++;
                            }
                            // we need to read the next chunk of data, we don't want to draw the next set of
                            // ExistingBlocks
                            // at this point because we won't have the data necessary to process the rolling checksums
                            // or to
                            // compare with the existing block
                            trackTime();
                            return;
                        }

                        if (singleRolling) {
                            rollingEntry.initRolling(position);
                        } else {
                            for (final RollingEntry entry : rollingEntries) {
                                entry.initRolling(position);
                            }
                        }
                        initialized = true;
                        // Resets the kept weak checksum so the first lookup records the window
                        // that starts at start.
                        previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
                    } else {
                        // Rolling pauses once position reaches lastRollPos and resumes after the
                        // next write adds data; for example, end 10000 and default 4096 give
                        // lastRollPos 5904.
                        if (position >= lastRollPos) {
                            if (finer) {
                                notEnoughDataCount++;
                            }
                            // we still need to track time even when we don't have enough data to process a full block
                            trackTime();
                            return;
                        }

                        // Each roll moves every window one byte forward, to start at the already
                        // incremented position.
                        if (singleRolling) {
                            rollingEntry.roll();
                        } else {
                            for (final RollingEntry entry : rollingEntries) {
                                entry.roll();
                            }
                        }
                    }

                    // The first block size whose window matches wins, in BlockSizes order.
                    if (!singleRolling) {
                        for (final RollingEntry entry : rollingEntries) {
                            match = getMatchingBlock(entry);
                            if (match != null) {
                                break;
                            }
                        }
                    } else {
                        match = getMatchingBlock(rollingEntry);
                    }
                }

                if (match != null) {
                    // The unmatched bytes in front of the match are shorter than a default block,
                    // since a default block is saved whenever the gap reaches that size; they
                    // become a short block of their own.
                    final int gapSize = position - start;
                    if (gapSize > 0) {
                        assert gapSize < defaultBlockSize;
                        addBlock(start, gapSize);
                    }
                    addExistingBlock(match.blockNumber, match.blockSize, match.strongChecksum);

                    // After a match found by rolling, ExistingBlocks is asked to resync; it
                    // returns a block only after two matches follow each other in the old order.
                    if (!newFile && onTrackBlock == null) {
                        onTrackBlock = existingBlocks.getNextBlock(match.blockNumber);
                    }

                    // Skips the matched bytes and restarts the gap and the rolling windows behind
                    // them.
                    position += match.blockSize;
                    start = position;
                    initialized = false;
                    match = null;
                    roll = rollingEnabled;
                } else {
                    if (rollingEnabled) {
                        // Rolling: slide by one byte, leaving the passed byte in the gap.
                        position++;
                    } else {
                        // Non-rolling: cut the next default block directly; it is held back while
                        // less than another default block lies beyond it, so a later write or
                        // finish() saves it.
                        position = start + defaultBlockSize;
                        if (position > lastRollPos) {
                            if (finer) {
                                notEnoughDataCount++;
                            }
                            // we still need to track time even when we don't have enough data to process a full block
                            trackTime();
                            return;
                        }
                    }

                    final int blockSize = position - start;
                    // In rolling mode this fires when the one-byte steps cover a whole default
                    // block without a match; for example, with start 0 and default 4096, after
                    // 4096 unmatched steps bytes 0 to 4095 are saved.
                    if (blockSize == defaultBlockSize) {
                        // save any previously calculated default block size weak checksum
                        if (previousDefaultBlockWeakChecksum != PREVIOUS_WEAK_NOT_SET) {
                            // The kept weak checksum belongs to the window that started at start,
                            // which is exactly this block, so it is reused.
                            addBlock(start, defaultBlockSize, previousDefaultBlockWeakChecksum);
                            previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
                        } else {
                            addBlock(start, defaultBlockSize);
                        }
                        start = position;
                    }
                }
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            final String msg = "WRITE: ArrayIndexOutOfBoundsException: lastRollPos=" + lastRollPos + ", roll=" + roll +
                    ", match=" + match + ", " + this;
            throw new DeltaBlockOutputStreamException(msg, e);
        } catch (final CryptoException e) {
            throw new IOException(e);
        } catch (final IOException e) {
            throw e;
        } catch (final Throwable e) {
            final String msg = "WRITE: Throwable: lastRollPos=" + lastRollPos + ", roll=" + roll + ", match=" + match +
                    ", " +
                    this;
            throw new DeltaBlockOutputStreamException(msg, e);
        }
    }

    /**
     * Appends the new bytes at end; when they don't fit, the saved bytes before start are dropped
     * by moving the range from start to end down to index 0.
     */
    private final void fillBuffer(final byte[] b, final int off, final int len) {
        try {
            if (buffer.length - end < len) {
                // Compaction is refused when start is smaller than len, and the call fails instead
                // of growing the buffer.
                if (start < len) {
                    throw new RuntimeException("DeltaBlockOutputStream: Internal buffer too small.  Grow? intBuf.len=" +
                            buffer.length + ", offset=" + off + ", len=" + len + ", " + this);
                }
                // we reclaim the space from 0 -> start, which is not used.
                // we can simply shift the data left to eliminate this unused space.

                System.arraycopy(buffer, start, buffer, 0, (end - start));
                // position, end and every rollPos shift by start; the checksum values depend only
                // on bytes, so they stay valid. Example: buffer 2097152, start 10000, end 2097000,
                // len 8192 gives end 2087000 before the copy.
                position -= start;
                end -= start;
                if (rollingEnabled) { // we need to do this only if rolling is on
                    if (singleRolling) {
                        rollingEntry.rollPos -= start;
                    } else {
                        for (final RollingEntry entry : rollingEntries) {
                            entry.rollPos -= start;
                        }
                    }
                }

                start = 0;
                compactCount++;
            }

            System.arraycopy(b, off, buffer, end, len);
            end += len;
        } catch (final ArrayIndexOutOfBoundsException e) {
            final String msg = "FILL BUFFER: ArrayIndexOutOfBoundsException: intBuf.len=" + buffer.length + ", offset=" +
                    off + ", len=" + len + ", " + this;
            throw new DeltaBlockOutputStreamException(msg, e);
        }
    }

    /**
     * Saves everything still buffered and builds the result; call it once after the last write.
     * Example: with default 4096 and 10000 bytes left, two default blocks are saved through
     * addBlock (still deduplicated by the cache) and 1808 bytes remain. If a 1024-byte entry
     * matches there, that block is reused and the last 784 bytes become a short block.
     */
    public final DeltaBlockResult finish(final Long lastMetadataBlockNumber) throws IOException, CryptoException {

        final long remaining = (end - start);
        try {
            int offset = start;
            if (remaining > 0) {
                // save them just as they are
                final long numBlocks = remaining / defaultBlockSize;
                int extraBytes = (int) (remaining % defaultBlockSize);
                for (int i = 0; i < numBlocks; i++) {
                    addBlock(offset, defaultBlockSize);
                    offset += defaultBlockSize;
                }
                if (extraBytes > 0) {

                    if (rollingEnabled && !singleRolling) {
                        // we need to check to see if we should include the end extraBytes as a smaller
                        // block depending on its size
                        // we purposely skip the first index which is the default block size
                        if (rollingEntries != null && rollingEntries.length > 1) {
                            for (int i = 1; i < rollingEntries.length; i++) {
                                final RollingEntry re = rollingEntries[i];
                                // Only the window starting at offset is checked, without rolling;
                                // the first fitting size that matches is used.
                                if (extraBytes >= re.blockSize) {
                                    re.initRolling(offset);
                                    final ExistingBlock match = getMatchingBlock(rollingEntries[i]);
                                    if (match != null) {
                                        addExistingBlock(match.blockNumber, match.blockSize, match.strongChecksum);
                                        offset += match.blockSize;
                                        extraBytes -= match.blockSize;
                                        assert offset <= end;
                                        assert extraBytes >= 0;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (extraBytes > 0) {
                        // do not add 0 length blocks
                        addBlock(offset, extraBytes);
                    }

                }
            }
            // The file checksum is derived from the MD5 of all written bytes; the second value
            // digests the emitted blocks' strong checksums in order.
            return new DeltaBlockResult(blockNumbers,
                    HashStrategyHandler.getSourceFileChecksum(fileMd5.digest().array(), ciphers, backupId),
                    sourceBlocksMd5.digest(), stats, lastMetadataBlockNumber);
        } catch (final ArrayIndexOutOfBoundsException e) {
            final String msg = "WRITE: ArrayIndexOutOfBoundsException: remaining=" + remaining + ", " + this;
            throw new DeltaBlockOutputStreamException(msg, e);
        }
    }

    /**
     * A weak-checksum hit in the cache leads to a strong checksum at position and a full lookup;
     * any miss returns null. For the default size, it also keeps the first weak checksum since the
     * last reset, so saving that window as a plain block skips recomputing it.
     */
    private ExistingBlock getMatchingBlock(final RollingEntry entry) throws IOException, CryptoException {
        final int weakChecksum = entry.checksum.getValue();

        if (entry.isDefaultBlockSize && previousDefaultBlockWeakChecksum == PREVIOUS_WEAK_NOT_SET) {
            previousDefaultBlockWeakChecksum = weakChecksum;
        }

        // checks a local cache of weak checksums before doing the full block lookup
        if (blockLookupCache.containsWeak(weakChecksum, entry.blockSize)) {
            stats.incrementWeakCacheHit();

            try {
                if (weakChecksum != entry.lastRollingWeakChecksum) {
                    // a weak checksum seen again on a successive roll already failed its lookup, so that case is
                    // skipped without another lookup
                    final MD5Value strongChecksum = getStrongChecksum(position, entry.blockSize);
                    final long blockNumber =
                            blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, entry.blockSize);
                    // A result of -1 or less means no cached block has both checksums at this
                    // size.
                    if (blockNumber > -1) {
                        final ExistingBlock match = new ExistingBlock(blockNumber, entry.blockSize, strongChecksum);
                        // only a failed lookup is remembered, so reset after a match
                        entry.lastRollingWeakChecksum = Integer.MIN_VALUE; // basically - "nothing"
                        return match;
                    } else {
                        if (rollingEnabled) {
                            entry.lastRollingWeakChecksum = weakChecksum;
                        }
                    }
                } else {
                    if (finer) {
                        log.trace("Skipping block lookup due to repeated weak checksum - weakChecksum=" + weakChecksum +
                                ", position=" + position + ", start=" + start + ", entry=" + entry + ", " + this);
                    }
                    return null;
                }
            } catch (final ArrayIndexOutOfBoundsException e) {
                debugMsg = "GET MATCHING BLOCK: ArrayIndexOutOfBoundsException: weakChecksum=" + weakChecksum +
                        ", entry=" + entry;
                throw e;
            }
            // Counted only when a weak hit's full lookup fails; a skipped repeat returns earlier
            // and is not counted.
            stats.incrementWeakCacheMiss();
        }

        return null;
    }

    /**
     * Computes the weak checksum from scratch when no rolling value was kept.
     */
    private final void addBlock(final int offset, final int blockSize) throws IOException, CryptoException {
        final int weakChecksum = RollingChecksum.calculate(buffer, offset, blockSize);
        addBlock(offset, blockSize, weakChecksum);
    }

    /**
     * Reuses the block if the cache holds the same size, weak and strong checksum; otherwise the
     * handler stores it as new and it is added to the cache, so a repeat later in the same file is
     * reused.
     */
    private final void addBlock(final int offset, final int blockSize, final int weakChecksum) throws IOException,
            CryptoException {

        final MD5Value strongChecksum = getStrongChecksum(offset, blockSize);
        final long existingBlockNum = blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, blockSize);
        if (existingBlockNum == -1) {
            // this is a new block
            trackTimeAndBytes(blockSize);
            context.check();
            final SourceBlock block = new SourceBlock(blockSize, weakChecksum, strongChecksum);

            final long blockNumber = blockHandler.handleNewBlock(context, buffer, offset, block);
            blockNumbers.add(blockNumber);
            blockLookupCache.addToCache(blockNumber, blockSize, weakChecksum, strongChecksum);
            sourceBlocksMd5.update(strongChecksum.array());
            stats.incrementNumNewBytes(blockSize);
            stats.incrementNumNewBlocks();
            startTime = System.currentTimeMillis();
        } else {
            addExistingBlock(existingBlockNum, blockSize, strongChecksum);
        }
    }

    /**
     * A reused block counts toward the block list and the block checksum digest exactly like a new
     * one; the handler is told only its number and size.
     */
    private void addExistingBlock(final long blockNumber, final int blockSize, final MD5Value strongChecksum)
            throws IOException {
        trackTimeAndBytes(blockSize);
        context.check();
        blockHandler.handleExistingBlock(context, blockNumber, blockSize);
        blockNumbers.add(blockNumber);
        sourceBlocksMd5.update(strongChecksum.array());
        stats.incrementNumExistingBlocks();
        startTime = System.currentTimeMillis();
    }

    /**
     * Computed by HashStrategyHandler with the ciphers and backup id, reusing blockMd5.
     */
    private MD5Value getStrongChecksum(final int offset, final int len) throws CryptoException {
        return HashStrategyHandler.getSourceBlockChecksum(blockMd5, buffer, offset, len, ciphers, backupId);
    }

    public final DeltaBlockStats getStats() {
        return stats;
    }

    /**
     * One rolling window per block size over the shared buffer.
     */
    private final class RollingEntry {
        final byte[] buf;
        final int blockSize;
        final boolean isDefaultBlockSize;

        final RollingChecksum checksum;
        /**
         * Index of the last byte inside the window; initRolling(p) sets it to p + blockSize - 1,
         * for example p 100 and blockSize 4096 give 4195.
         */
        int rollPos;

        /**
         * Weak checksum of the last failed lookup; Integer.MIN_VALUE means none.
         */
        int lastRollingWeakChecksum = Integer.MIN_VALUE;

        RollingEntry(final byte[] buf, final int blockSize, final RollingChecksum checksum,
                final boolean isDefaultBlockSize) {
            this.buf = buf;
            this.blockSize = blockSize;
            this.checksum = checksum;
            this.isDefaultBlockSize = isDefaultBlockSize;
        }

        void initRolling(final int position) {
            try {
                checksum.init(buf, position, blockSize);
                this.rollPos = position + (blockSize - 1);
            } catch (final ArrayIndexOutOfBoundsException e) {
                debugMsg = "INIT ROLLING: ArrayIndexOutOfBoundsException: position=" + position + ", " + this;
                throw e;
            }
        }

        void roll() {
            try {
                rollPos++;
                checksum.roll(buf[rollPos]);
            } catch (final ArrayIndexOutOfBoundsException e) {
                debugMsg = "ROLL: ArrayIndexOutOfBoundsException: " + this;
                throw e;
            }
        }

        @Override
        public String toString() {
            return "RollingEntry[blockSize = " + blockSize + ", rollPos = " + rollPos +
                    ", lastRollingWeakChecksum = " + lastRollingWeakChecksum + "]";
        }
    }

    /**
     * Shows buffer indices, windows and debugMsg, so exception messages tell where scanning
     * stopped.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DeltaBlockOutputStream[");
        sb.append("defaultBlockSize = ").append(defaultBlockSize);
        sb.append(", closed = ").append(closed);
        sb.append(", position = ").append(position);
        sb.append(", start = ").append(start);
        sb.append(", end = ").append(end);
        sb.append(", initialized = ").append(initialized);
        if (rollingEntry != null) {
            sb.append(", rollingEntry = ").append(rollingEntry);
        } else if (rollingEntries != null) {
            sb.append(", rollingEntries = ").append(Arrays.asList(rollingEntries));
        }
        sb.append(", onTrackBlock = ").append(onTrackBlock);
        sb.append(", rollingEnabled = ").append(rollingEnabled);
        sb.append(", newFile = ").append(newFile);
        sb.append(", deltaDuration = ").append(deltaDuration);
        sb.append(", existingBlocks = ").append(existingBlocks);
        if (debugMsg != null) {
            sb.append(", DEBUG: debugMsg = ").append(debugMsg);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Unchecked; used for buffer size and index failures.
     */
    public static final class DeltaBlockOutputStreamException extends RuntimeException {
        private static final long serialVersionUID = -1202343745551325582L;

        public DeltaBlockOutputStreamException(final String message) {
            super(message);
        }

        public DeltaBlockOutputStreamException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
