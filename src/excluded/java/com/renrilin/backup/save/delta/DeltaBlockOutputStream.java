/*
 * Cuts a byte stream into blocks for a delta backup and reports each block as either reused or
 * new. Each write appends to an internal buffer. The window at position is first compared by MD5
 * with the existing block expected next. When rolling is on, every configured block size is then
 * tried through its weak rolling checksum, confirmed by MD5 through the lookup cache. Matches go
 * to the handler as existing blocks, and unmatched bytes are cut into default-size blocks, or a
 * shorter gap before a match, and go as new blocks. finish() must follow the last write to flush
 * the buffered tail and return the block numbers with the MD5 of the whole stream.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.WeakIndex;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.ByteArray;

import gnu.trove.TLongArrayList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Splits the written data into blocks, reusing existing blocks found by weak rolling
 * checksum and MD5 and handing new blocks to the block handler.
 *
 * Not thread safe.
 */
public final class DeltaBlockOutputStream extends OutputStream {

    private static final Logger log = Logger.getLogger(DeltaBlockOutputStream.class.getName());

    /**
     * Sentinel meaning no weak checksum has been remembered for the default-size window starting
     * at start.
     */
    private static final int PREVIOUS_WEAK_NOT_SET = -1;
    /**
     * Size used to cut new blocks; taken from the first element of the block-size set, so it can
     * differ from the constructor argument.
     */
    private final int defaultBlockSize;
    private final IDeltaBlockStreamHandler blockHandler;
    private final BlockLookupCache blockLookupCache;
    private final WeakIndex weakIndex;
    private final IDeltaBlocksContext context;
    /**
     * Receives elapsed time, and bytes for each reported block.
     */
    private final Duration deltaDuration;
    /**
     * Start of the current timing interval; reset on each write and after each reported block so
     * no span is counted twice.
     */
    private long startTime;
    // blocks already stored for this file
    private final ExistingBlocks existingBlocks;
    // do we do rolling blocks
    private final boolean rollingEnabled;
    /**
     * True when the existing blocks report no sizes; then a match never switches the stream to
     * following existing blocks.
     */
    private final boolean newFile;
    // existing block expected next in the stream, null when off track
    private ExistingBlocks.ExistingBlock onTrackBlock;
    // only one will be set
    private final RollingEntry[] rollingEntries;
    /**
     * Used only when exactly one block size is configured, which avoids the array loop.
     */
    private final RollingEntry rollingEntry;
    private final boolean singleRolling;
    // not thread safe
    private final MD5 blockMd5 = new MD5();
    /**
     * Covers every byte accepted by write, whether it later lands in a new or a reused block.
     */
    private final MD5 fileMd5 = new MD5();
    /**
     * Block numbers in stream order, new and existing alike, returned by finish.
     */
    private final TLongArrayList blockNumbers = new TLongArrayList();
    private boolean closed = false;
    private final byte[] singleByte = new byte[1];
    /**
     * Holds buffered data not yet cut into blocks; the stream keeps start <= position <= end
     * within it.
     */
    private final byte[] b;
    /**
     * Offset where the window being tested begins.
     */
    private int position;
    /**
     * First buffered byte not yet assigned to any block; bytes from start to position form the
     * gap.
     */
    private int start;
    /**
     * Exclusive end of the buffered data.
     */
    private int end;
    /**
     * Whether the rolling checksums describe the window at position; cleared after a match or a
     * jump so rolling restarts there.
     */
    private boolean initialized;
    /**
     * Weak checksum of the default-size window at start, captured during matching so a block later
     * cut at start need not recompute it.
     */
    private int previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
    /**
     * Last default-size weak checksum that was found in the index but failed the strong lookup.
     */
    private int lastDefaultBlockRollingWeakChecksum = Integer.MIN_VALUE;
    /**
     * Read once at construction, so later changes to the log level do not affect this stream.
     */
    private final boolean finer = log.isLoggable(Level.FINER);
    /**
     * Incremented only when FINER was enabled at construction, so it stays zero otherwise.
     */
    public int notEnoughDataCount;
    public int compactCount; 

    public DeltaBlockOutputStream(BlockLookupCache blockLookupCache, int defaultBlockSize, IDeltaBlockStreamHandler blockHandler,
        IDeltaBlocksContext context, ExistingBlocks existingBlocks, boolean rollingEnabled, byte[] internalBuffer)
        throws IOException {

        this.blockLookupCache = blockLookupCache;
        this.weakIndex = this.blockLookupCache.getWeakIndex();
        this.blockHandler = blockHandler;
        this.context = context;
        this.deltaDuration = context.getDeltaDuration();

        this.existingBlocks = existingBlocks;
        this.rollingEnabled = rollingEnabled;
        if (internalBuffer != null) {
            b = internalBuffer;
        } else {
            // 2 MB
            b = new byte[2097152];
        }

        // determine largest block to use
        TreeSet<Integer> blockSizes = existingBlocks.getBlockSizes();
        // A file with no existing block sizes counts as new; the set then serves as the list of
        // sizes to roll over.
        newFile = blockSizes.isEmpty();
        if (blockSizes.isEmpty()) {
            blockSizes.add(defaultBlockSize);
        } else {
            int largestExistingBlockSize = blockSizes.first();
            // for this file, we only want to use larger or equal
            if (largestExistingBlockSize < defaultBlockSize) blockSizes.add(defaultBlockSize);
        }
        // The stream's block size is the first element in the set's order, so it equals the
        // argument only when the argument ends up first.
        this.defaultBlockSize = blockSizes.first();

        // make sure our internal buffer is big enough
        if (b.length < 3*this.defaultBlockSize) {
            // The buffer must hold three block sizes; for example 4096 needs 12288 bytes, and the
            // 2 MB default allows blocks up to 699050 bytes.
            throw new DebugRuntimeException("Internal buffer is TOO small for defaultBlockSize="+this.defaultBlockSize+", "+this);
        }

        // setup rolling entries
        if (rollingEnabled) {
            // Entries are built in the set's iteration order, so the first entry always has
            // this.defaultBlockSize.
            if (blockSizes.size() == 1) {
                singleRolling = true;
                int blockSize = blockSizes.first();
                RollingChecksum checksum = new RollingChecksum();
                rollingEntry = new RollingEntry(b, blockSize, checksum, blockSize == this.defaultBlockSize);
                rollingEntries = null;
            }
            else {
                // setup rolling checksums
                singleRolling = false;
                rollingEntry = null;
                rollingEntries = new RollingEntry[blockSizes.size()];
                int i = 0;
                for (int blockSize : blockSizes) {
                    RollingChecksum checksum = new RollingChecksum();
                    rollingEntries[i] = new RollingEntry(b, blockSize, checksum, blockSize == this.defaultBlockSize);
                    i++;
                }
            }
        }
        else {
            singleRolling = false;
            rollingEntry = null;
            rollingEntries = null;
        }
        
        // grab our first track block
        this.onTrackBlock = existingBlocks.getNextBlock();
        
        this.context.check();
    }

    /**
     * After close, writes are dropped and kept out of fileMd5, but finish still flushes what is
     * buffered; the IOException from the superclass is ignored.
     */
    public final void close() {
        try {
            super.close();
        }
        catch (IOException e) {
        }
        closed = true;
    }
    
    /**
     * Adds elapsed time without bytes; used on early returns that wait for more data.
     */
    private final void trackTime() {
        deltaDuration.addTime(System.currentTimeMillis() - this.startTime);
    }
    
    private final void trackTimeAndBytes(long bytes) {
        deltaDuration.addTimeAndBytes(System.currentTimeMillis() - this.startTime, bytes);
    }
    
    /**
     * Keeps the low eight bits and goes through the array path, reusing singleByte, so the call is
     * not reentrant.
     */
    public final void write(int i) throws IOException {
        singleByte[0] = (byte) (i & 0xFF);
        write(singleByte, 0, 1);
    }

    /**
     * Inside this method b is the caller's array; the buffer is reached through this.b in
     * fillBuffer and the checksum helpers.
     */
    public final void write(byte[] b, int offset, int len) throws IOException {
        if (closed) {
            if (finer) log.finer("Delta block stream is closed!  Ignoring data. "+this);
            context.check();
            return;
        }

        // LOCALS initialization
        final boolean finer = this.finer;
        final int defaultBlockSize = this.defaultBlockSize;
        final boolean singleRolling = this.singleRolling;
        final RollingEntry rollingEntry = this.rollingEntry;
        final RollingEntry[] rollingEntries = this.rollingEntries;
        final boolean rollingEnabled = this.rollingEnabled;
        startTime = System.currentTimeMillis();
        
        try {
            // The file digest is fed before buffering, so it follows the bytes exactly as written
            // however they are later split.
            fileMd5.update(b, offset, len);
            fillBuffer(b, offset, len);

            // Highest position at which a full default window fits; for example end 10000 with
            // block size 4096 gives 5904, and a negative value means less than one block is
            // buffered.
            int lastRollPos = end - defaultBlockSize;
            if (lastRollPos < 0) {
                if (finer) notEnoughDataCount++;
                trackTime();
                return;
            }
            
            ExistingBlocks.ExistingBlock match = null;
            // loop until we run out of input, close() has been called, or location position = end
            boolean roll = rollingEnabled;
            while (!closed && position < end) {
                roll = rollingEnabled;

                if (this.onTrackBlock != null) {
                    // Waits for the next write when fewer bytes than the expected block's size lie
                    // past start.
                    if (end - start < onTrackBlock.blockSize) {
                        if (finer) notEnoughDataCount++;
                        trackTime();
                        return;
                    }

                    // An MD5 equal to the stored strong checksum counts as a match without any
                    // weak check, and the following existing block becomes the expected one.
                    MD5Value streamChecksum = getStrongChecksum(position, onTrackBlock.blockSize);
                    boolean equals = ByteArray.equals(onTrackBlock.strongChecksum.array(), streamChecksum.array());
                    if (equals) {
                        roll=false;
                        match = onTrackBlock;
                        onTrackBlock = existingBlocks.getNextBlock();
                    } else {
                        // fell off track, go back to rolling
                        onTrackBlock = null;
                        // Off track, rolling resumes if enabled; otherwise the next step is a
                        // fixed default cut.
                        roll = rollingEnabled;
                    }
                    
                }

                if (roll) {
                    if (!initialized) {
                        // Initialising needs one default block past start; every entry's checksum
                        // is computed at position, and the remembered weak checksum is cleared so
                        // it is captured again for the new window.
                        if (end - start < defaultBlockSize) {
                            if (finer) notEnoughDataCount++;
                            trackTime();
                            return;
                        }
                        if (singleRolling) {
                            rollingEntry.initRolling(position);
                        }
                        else {
                            for (int i = 0; i < rollingEntries.length; i++) {
                                rollingEntries[i].initRolling(position);
                            }
                        }
                        initialized = true;
                        if (previousDefaultBlockWeakChecksum != PREVIOUS_WEAK_NOT_SET) previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
                    } else {
                        // Stops when the window would run past the buffered data; initialized
                        // stays true, so the next write continues rolling from the same position.
                        if (position > lastRollPos) {
                            if (finer) notEnoughDataCount++;
                            trackTime();
                            return;
                        }
                        if (singleRolling) {
                            // Each roll shifts every entry's window by one byte, matching the
                            // position++ of the previous pass.
                            rollingEntry.roll();
                        }
                        else {
                            for (int i = 0; i < rollingEntries.length; i++) {
                                rollingEntries[i].roll();
                            }
                        }
                    }
                    
                    // Sizes are tried in set order and the first match wins, so earlier sizes take
                    // precedence.
                    if (!singleRolling) {
                        // see if a block matches
                        for (int i = 0; i < rollingEntries.length; i++) {
                            match = getMatchingBlock(rollingEntries[i]);
                            if (match != null) break;
                        }
                    } else {
                        match = getMatchingBlock(rollingEntry);
                    }
                    
                }

                if (match != null) {
                    // there could be trailing data before the matching block that we havent processed
                    int gapSize = position - start;
                    if (gapSize > 0) {
                        // position should never be more than a defaultBlockSize beyond start
                        assert(gapSize < defaultBlockSize);
                        addBlock(start, gapSize);
                    }
                    
                    addExistingBlock(match.blockNumber, match.blockSize);
                    if (!newFile && onTrackBlock == null) {
                        // follow the existing blocks after this match
                        onTrackBlock = existingBlocks.getNextBlock(match.blockNumber);
                    }
                    // For example a 4096-byte match at position 500 moves position and start to
                    // 4596, and rolling restarts there.
                    position += match.blockSize;
                    start = position;
                    // reinitialize
                    initialized = false;
                    match = null;
                }
                else {
                    if (rollingEnabled) {
                        // move ahead one byte
                        position++;
                    } else {
                        // If the jump passes lastRollPos, the bytes from start to end wait for the
                        // next write or for finish.
                        position = start + defaultBlockSize;
                        if (position > lastRollPos) {
                            if (finer) notEnoughDataCount++;
                            trackTime();
                            return;
                        }
                    }
                    
                    // add a block if we filled up a regular block
                    if (position - start == defaultBlockSize) {
                        // The remembered weak checksum belongs to the window at start, which is
                        // exactly this block; for example with size 4096 and start 0, after 4096
                        // slides without a match bytes 0 to 4095 form the block.
                        if (previousDefaultBlockWeakChecksum != PREVIOUS_WEAK_NOT_SET) {
                            addBlock(start, defaultBlockSize, previousDefaultBlockWeakChecksum);
                            previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
                        } else {
                            addBlock(start, defaultBlockSize);
                        }
                        start = position;
                    }
                }
            }
        }
        catch (CryptoException e) {
            // Wrapped with the CryptoException as cause, to fit the OutputStream signature.
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Appends len bytes after end, first compacting when they do not fit.
     */
    private final void fillBuffer(byte[] b, int offset, int len) {
        try {
            // compact the buffer when the new data doesn't fit after end
            if (this.b.length - end < len) {
                
                // move back beginning
                if (start < len) {
                    // Compaction goes ahead only when start is at least len; otherwise this throws
                    // rather than growing the buffer.
                    throw new RuntimeException("DeltaBlockOutputStream: Internal buffer too small.  Grow? intBuf.len=" +
                        this.b.length + ", offset="+offset+", len="+len+", "+this);
                }

                // Moves the unprocessed bytes to index 0 and shifts every index by start; for
                // example start 10000 and position 12000 give start 0 and position 2000.
                System.arraycopy(this.b, start, this.b, 0, end - start);
                position -= start;
                end -= start;
                
                // now if we're rolling, we have to adjust our rollingPos
                if (rollingEnabled) {
                    if (singleRolling) {
                        // rollPos shifts by the same amount so the rolling checksums keep reading
                        // the same bytes.
                        rollingEntry.rollPos -= start;
                    }
                    else {
                        for (int i = 0; i < rollingEntries.length; i++) {
                            rollingEntries[i].rollPos -= start;
                        }
                    }
                }
                
                start = 0;
                compactCount++;
            }

            // end advances by len, so end is always the count of valid bytes in the buffer.
            System.arraycopy(b, offset, this.b, end, len);
            // add to our high watermark
            end = end + len;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Rethrown with buffer length, offsets and stream state to aid diagnosis.
            String msg = "FILL BUFFER: ArrayIndexOutOfBoundsException: intBuf.len=" + this.b.length +
            ", offset="+offset+", len="+len+", "+this;
            throw new DebugRuntimeException(msg, e);
        }
    }

    /**
     * Emits every buffered byte as blocks, then returns the block numbers and the digest of all
     * written bytes; call once, after the last write.
     */
    public final DeltaBlockResult finish() throws IOException, CryptoException {
        // finish up any buffered data
        
        long remaining = end - start;
        if (remaining > 0) {
            
            int offset = start;
            // first do bulk of file using default block size
            long numBlocks = remaining / defaultBlockSize;
            int extraBytes = (int)(remaining % defaultBlockSize);
            
            for (int i = 0; i < numBlocks; i++) {
                addBlock(offset, defaultBlockSize);
                offset += defaultBlockSize;
            }
            
            if (extraBytes > 0) {
                // Entry 0 has the default size, so only the other sizes are tried, and only those
                // no larger than the tail; the first match is consumed and the loop stops.
                if (rollingEnabled && !singleRolling && rollingEntries != null && rollingEntries.length > 1) {
                    // try matching the remaining bytes with the other block sizes
                    for (int i = 1; i < rollingEntries.length; i++) {
                        RollingEntry re = rollingEntries[i];
                        if (extraBytes >= re.blockSize) {
                            // The weak checksum is recomputed for the window starting at offset.
                            re.initRolling(offset);
                            ExistingBlocks.ExistingBlock match = getMatchingBlock(rollingEntries[i]);
                            if (match != null) {
                                addExistingBlock(match.blockNumber, match.blockSize);
                                offset += match.blockSize;
                                extraBytes -= match.blockSize;
                                assert(offset <= end);
                                assert(extraBytes >= 0);
                                break;
                            }
                        }
                    }
                }
                
                if (extraBytes > 0) {
                    // Whatever is left becomes the last block, which addBlock may still find in
                    // the cache.
                    addBlock(offset, extraBytes);
                }
            }
        }
        
        // now get the file's md5
        
        return new DeltaBlockResult(blockNumbers, new MD5Value(fileMd5.getValue()));
    }

    private final ExistingBlocks.ExistingBlock getMatchingBlock(RollingEntry entry) throws IOException {
        // Weak value of the entry's current window.
        int weakChecksum = entry.checksum.getValue();
        // remember the first default-size weak checksum of this window
        if (entry.isDefaultBlockSize && previousDefaultBlockWeakChecksum == PREVIOUS_WEAK_NOT_SET) {
            // Captured only once per window run, at the first default-size window after the
            // sentinel was set.
            previousDefaultBlockWeakChecksum = weakChecksum;
        }
        // the weak checksum is known, confirm with the strong checksum
        if (weakIndex.containsWeak(weakChecksum)) {

            try {
                // MD5 is computed only after the index reports the weak value, which spares most
                // windows the digest.
                MD5Value strongChecksum = getStrongChecksum(position, entry.blockSize);

                // Looks up a block matching weak checksum, strong checksum and size; a negative
                // result means none.
                long blockNumber = blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, entry.blockSize);
                if (blockNumber <= -1) {
                    // Only default-size misses feed the repeated-checksum check.
                    if (entry.isDefaultBlockSize) repeatedWeakCheck(weakChecksum);
                    return null;
                } else {
                    // The matched block carries the stream's strong checksum.
                    return new ExistingBlocks.ExistingBlock(blockNumber, entry.blockSize, strongChecksum);
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                final String msg = "GET MATCHING BLOCK: ArrayIndexOutOfBoundsException: weakChecksum=" +weakChecksum+", entry="+entry+", "+this;
                throw new DebugRuntimeException(msg, e);
            }
        } else {
            return null;
        }
    }
    
    // jumps ahead to the end of the default block when the same weak checksum repeats
    // without a strong match
    private final void repeatedWeakCheck(int weakChecksum) {
        // The same weak checksum failing strong lookup twice in a row jumps the position instead
        // of sliding on.
        if (weakChecksum == lastDefaultBlockRollingWeakChecksum) {
            if (finer) log.finer("Jumping the position due to repeated weak checksums - position="+position+", start="+start+", "+this);
            // Setting position to start plus size minus one means the caller's position++ lands on
            // start plus size and cuts a default block; for example start 0 and size 4096 give
            // 4095, then 4096, and rolling restarts there.
            position = start+defaultBlockSize-1;
            initialized = false;
        }
        // Recorded whether or not a jump happened, so only back-to-back repeats trigger it.
        lastDefaultBlockRollingWeakChecksum = weakChecksum;
    }

    private final void addBlock(int offset, int blockSize) throws IOException, CryptoException {
        // Full weak checksum of the range, for blocks whose value was not remembered while
        // rolling.
        int weakChecksum = RollingChecksum.calculate(b, offset, blockSize);
        addBlock(offset, blockSize, weakChecksum);
    }
    
    private final void addBlock(int offset, int blockSize, int weakChecksum) throws IOException, CryptoException {
        MD5Value strongChecksum = getStrongChecksum(offset, blockSize);
        // Cut blocks are still checked against the cache, which also holds blocks added earlier in
        // this stream.
        long existingBlockNum = blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, blockSize);
        if (existingBlockNum == -1) {
            trackTimeAndBytes(blockSize);
            context.check();
            SourceBlock block = new SourceBlock(blockSize, weakChecksum, strongChecksum);
            // The handler stores the bytes and returns the block number; caching it lets later
            // identical blocks reuse it.
            long blockNumber = blockHandler.handleNewBlock(context, b, offset, block);
            blockNumbers.add(blockNumber);
            blockLookupCache.addToCache(blockNumber, blockSize, weakChecksum, strongChecksum);
            // Restarts the timing interval after the handler call.
            startTime = System.currentTimeMillis();
        } else {
            addExistingBlock(existingBlockNum, blockSize);
        }
    }
    
    private final void addExistingBlock(long blockNumber, int blockSize) throws IOException {
        // Time and bytes are credited before the handler is told, and the timing interval then
        // restarts.
        trackTimeAndBytes(blockSize);
        context.check();
        blockHandler.handleExistingBlock(context, blockNumber, blockSize);
        blockNumbers.add(blockNumber);
        startTime = System.currentTimeMillis();
    }

    private final MD5Value getStrongChecksum(int offset, int len) {
        // Reuses one digest object, reset on each call, so callers must not interleave; each call
        // returns a new MD5Value.
        blockMd5.init();
        blockMd5.update(b, offset, len);
        return new MD5Value(blockMd5.getValue());
    }

    /**
     * One rolling checksum per block size, all reading the shared buffer.
     */
    private final class RollingEntry {

        final byte[] buf;
        final int blockSize;
        final boolean isDefaultBlockSize;
        final RollingChecksum checksum;
        /**
         * Index of the last byte in the window; compaction shifts it along with the buffer
         * indices.
         */
        int rollPos;

        RollingEntry(byte[] buf, int blockSize, RollingChecksum checksum, boolean isDefaultBlockSize) {
            this.buf = buf;
            this.blockSize = blockSize;
            this.checksum = checksum;
            this.isDefaultBlockSize = isDefaultBlockSize;
        }

        final void initRolling(int position) {
            checksum.init(buf, position, blockSize);
            // For example position 100 with size 4096 gives rollPos 4195.
            rollPos = position + (blockSize - 1);
        }

        final void roll() {
            // The byte just past the old window is fed in, advancing the window by one.
            rollPos++;
            checksum.roll(buf[rollPos]);
        }
        
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("RollingEntry[");
            b.append("blockSize = ").append(blockSize);
            b.append(", rollPos = ").append(rollPos);
            b.append("]");
            return b.toString();
        }
        
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeltaBlockOutputStream[");
        sb.append("defaultBlockSize = ").append(defaultBlockSize);
        sb.append(", closed = ").append(closed);
        sb.append(", position = ").append(position);
        sb.append(", start = ").append(start);
        sb.append(", end = ").append(end);
        sb.append(", initialized = ").append(initialized);
        if (rollingEntry != null) sb.append(", rollingEntry = ").append(rollingEntry);
        else if (rollingEntries != null) sb.append(", rollingEntries = ").append(Arrays.asList(rollingEntries));
        sb.append("]");
        return sb.toString();
    }
}
