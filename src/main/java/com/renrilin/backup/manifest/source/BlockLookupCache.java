package com.renrilin.backup.manifest.source;

import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.backup.manifest.IBlockLookupCacheDelegate;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.ThrottlerManager;
import com.renrilin.utils.LongArray;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;

import net.jcip.annotations.GuardedBy;

/**
 * BlockLookupCache is responsible for holding block data in such a way as to allow for low-memory reverse lookups (i.e.
 * given a weak checksum, get a block) The implementation scheme is based on the presence of 2 caches, one weak and one
 * strong
 * 
 * WeakCache is responsible for persisting weak index info to disk and giving fast lookups of blocks given a weak
 * checksum
 * 
 * StrongCache is responsible for giving fast lookups of block records given a hit on weak checksum
 * 
 * DEFAULTS BLC=80% max strongsize=30000 max weaksize=2500000
 * 
 * Threading notes are that weak & strong and the public methods are protected by the 'this' lock.
 * 
 */
public class BlockLookupCache {

    /**
     * Valid block numbers are never negative, so -1 cannot collide with a real block.
     */
    public static final long BLOCK_NOT_FOUND = -1;

    private static final Logger log = LoggerFactory.getLogger(BlockLookupCache.class, "BLC:: ");

    public static interface Defaults {
        public static final float weakLoadFactor = 0.8f;
        public static final float strongLoadFactor = 0.8f;

        public static final int strongMaxSize = 30000;
        public static final long weakMaxStartCapacity = 2500000;
    }

    private static final String OLD_PERSIST_EXT = ".prst";
    private static final String PERSIST_EXT = ".blc";

    private final IBlockLookupCacheDelegate delegate;

    @GuardedBy("this")
    private final WeakCache weakCache;

    @GuardedBy("this")
    private final StrongCache strongCache;

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public BlockLookupCache(IBlockLookupCacheDelegate delegate) {
        this(delegate, BlockLookupCache.Defaults.weakLoadFactor, BlockLookupCache.Defaults.strongLoadFactor,
                BlockLookupCache.Defaults.strongMaxSize, ThrottlerManager.NO_THROTTLE);
    }

    public BlockLookupCache(IBlockLookupCacheDelegate delegate, float weakCacheLoadFactor, float strongCacheLoadFactor,
            int strongCacheMaxSize, IThrottlerInstance throttler) {
        this.delegate = delegate;
        File manifestPath = this.delegate.getPath();

        // An old-format file left beside the manifest is deleted before the new cache is built; a
        // failed delete is only logged.
        cleanupLegacyPersistedCache(manifestPath);

        // Load factors are clamped to [0.1, 0.95]; for example 0 becomes 0.1 and 1.0 becomes 0.95.
        weakCacheLoadFactor = validLF(weakCacheLoadFactor);
        strongCacheLoadFactor = validLF(strongCacheLoadFactor);

        String path = getWeakCachePath(manifestPath, PERSIST_EXT);
        this.weakCache = new WeakCache(this, path, weakCacheLoadFactor, throttler, this.delegate,
                new FileUtilityService());
        this.strongCache = new StrongCache(strongCacheLoadFactor, strongCacheMaxSize);
        log.info("BlockLookupCache constructed" + " - path=" + path + ", weakCacheLoadFactor=" + weakCacheLoadFactor
                + ", strongCacheLoadFactor=" + strongCacheLoadFactor + ", strongCacheMaxSize=" + strongCacheMaxSize,
                new Object[0]);
    }

    private void cleanupLegacyPersistedCache(File manifestPath) {
        File old = this.fileUtilityService.newFile(getWeakCachePath(manifestPath, OLD_PERSIST_EXT));
        if (old.exists()) {
            if (!old.delete()) {
                log.warn("Deleting legacy cache failed, file={}", old);
            }
        }
    }

    /**
     * This constructor skips legacy cleanup and load-factor clamping and uses the given caches as
     * they are.
     */
    public BlockLookupCache(IBlockLookupCacheDelegate delegate, WeakCache weakCache, StrongCache strongCache) {
        this.delegate = delegate;
        this.weakCache = weakCache;
        this.strongCache = strongCache;
    }

    private float validLF(float loadFactor) {
        if (loadFactor < .1) {
            loadFactor = .1f;
        } else if (loadFactor > .95f) { // Resize when the table is 95% full
            loadFactor = .95f;
        }
        return loadFactor;
    }

    // A directory gets the cache file inside it, otherwise the extension is appended to the file path
    private static String getWeakCachePath(File f, String ext) {
        // For example, directory "/m" gives "/m/cpbmf.blc" and file "/m/x" gives "/m/x.blc".
        return f.isDirectory() ? f + "/" + IArchiveFileNames.BLOCK_MANIFEST_NAME + ext : f + ext;
    }

    /**
     * Releases all the memory to the heap reducing the cache to no memory with a large persisted file.
     */
    synchronized void persistToDiskAndClearMemory() {
        // The weak index is written out before it is cleared, so its contents survive on disk.
        this.weakCache.persistToDiskAndThenClear();
        this.strongCache.clear();
    }

    /**
     * Clear cache from memory and delete persisted cache from disk
     */
    public synchronized void deleteFromDiskAndClearMemory() {
        this.weakCache.clear();
        this.strongCache.clear();
        this.weakCache.deleteFromDisk();
    }

    /**
     * Adds item to BLC. Does no checking; assumes block is safe to add to cache
     */
    public synchronized void addToCache(long blockNumber, int sourceLength, int sourceWeakChecksum,
            MD5Value strongChecksum) {
        // Both caches are updated under the same lock so a weak hit can be confirmed by the strong
        // cache.
        this.weakCache.addToIndex(blockNumber, sourceWeakChecksum, sourceLength, strongChecksum);
        this.strongCache.addToCache(blockNumber, sourceLength, strongChecksum);
    }

    /**
     * If indices have not been initialized, initialize
     */
    public synchronized void ensureIndicesInitialized() throws IOException, InterruptedException {
        try {
            this.weakCache.ensureInitialized();
        } catch (IOException e) {
            // Lets the delegate report that it is closed before the original IOException is
            // rethrown.
            this.delegate.checkOpen();
            throw e;
        }
    }

    /**
     * Interrupt any weak cache loads in progress
     */
    public void interruptLoad() {
        // Not synchronized, so it can run while ensureIndicesInitialized holds the lock during a
        // load.
        this.weakCache.interruptInitialization();
    }

    /**
     * Check to see if a particular weak checksum is contained within the block list of a manifest file
     * 
     * @return true if at least one entry can be found for the given weak checksum, false otherwise. Does not guarantee
     *         any block actually exists, only that a given weak checksum has been recorded and may be in the block list
     */
    public synchronized boolean containsWeak(int weakChecksum, int blockSize) {
        return this.weakCache.containsWeak(weakChecksum, blockSize);
    }

    /**
     * Load blocks into the memory cache from an array of block numbers, starting at the specified index and loading at
     * most numToLoad blocks
     * 
     * @return number of blocks loaded into memory
     */
    public synchronized int loadExistingBlocks(long[] blockList, int index, int numToLoad) throws IOException,
            InterruptedException {
        this.weakCache.ensureInitialized();

        Stopwatch st = new Stopwatch();
        this.strongCache.initSeeding(numToLoad);
        int numLoaded = 0;
        // The count is checked after each lookup, so one block is looked up even when numToLoad is
        // zero or less. The return value counts blocks visited, whether or not they were found.
        for (int i = index; i < blockList.length; i++) {
            long blockNumber = blockList[i];
            getExistingBlock(blockNumber); // Allow it to be added to cache
            if (++numLoaded >= numToLoad) {
                break;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Done loading existing blocks. time(ms)=" + st.stop() + ", #existingBlocks=" + blockList.length
                    + ", index=" + index + ", numToLoad=" + numToLoad + ", numLoaded=" + numLoaded + ", " + this,
                    new Object[0]);
        }
        return numLoaded;
    }

    /**
     * Given a pair of checksums, try and find a block that matches the checksums
     * 
     * @return blockNumber of a matching block, or BLOCK_NOT_FOUND (-1) if a block is not found
     */
    public synchronized long getMatchingBlock(int weakChecksum, MD5Value strongChecksum, int blockSourceLen)
            throws IOException {
        try {
            // A weak checksum maps to one Long when it has a single candidate, or to a LongArray
            // when several blocks share it.
            Object o = this.weakCache.getValues(weakChecksum);
            if (o != null) {
                if (!(o instanceof Long)) {
                    long[] values = ((LongArray) o).values();
                    for (long value : values) {
                        long blockNum = findBlock(value, strongChecksum, blockSourceLen);
                        if (blockNum > -1) {
                            return blockNum;
                        }
                    }
                } else {
                    long blockNum = findBlock(((Long) o).longValue(), strongChecksum, blockSourceLen);
                    if (blockNum > -1) {
                        return blockNum;
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("Weak hit but no block found - weakChecksum=" + weakChecksum + ", values(s)=" + o,
                            new Object[0]);
                }
            }
            return BLOCK_NOT_FOUND; // either weak hit or strong hit failed
        } catch (IOException e) {
            this.delegate.checkOpen();
            throw e;
        }
    }

    private long findBlock(long value, MD5Value strongChecksum, int blockSourceLen) throws IOException {
        long blockNum = WeakIndex.getBlockNumberFromValue(value, blockSourceLen, strongChecksum);
        if (blockNum > -1) {
            ExistingBlock cachedBlock = getExistingBlock(blockNum);
            // A weak-index match is only a candidate; the strong checksum and length must also
            // equal those of the cached block.
            if (cachedBlock != null && strongChecksum.equals(cachedBlock.strongChecksum)
                    && blockSourceLen == cachedBlock.blockSize) {
                return blockNum;
            }
        }
        return -1;
    }

    /**
     * Given a block number, try to find the block in the lookup caches. First check strongCache and return if present
     * if not, do a search for the blockRecord. If found, add to strongCache and return
     * 
     * @return null if block not found, an existingBlock otherwise
     */
    public synchronized ExistingBlock getExistingBlock(long blockNum) throws IOException {
        ExistingBlock cachedBlock = null;
        if (blockNum > -1) {
            cachedBlock = this.strongCache.get(blockNum);
            if (cachedBlock == null) {
                SourceBlock block = this.delegate.getSourceBlock(blockNum);
                // Missing or removed blocks are not cached and yield null, so they are looked up
                // again on each call.
                if (block != null && !block.isRemoved()) {
                    cachedBlock = this.strongCache.addToCache(blockNum, block.getSourceLength(),
                            block.getSourceStrongChecksum());
                }
            }
        } else {
            // Negative numbers, including BLOCK_NOT_FOUND, never reach the caches or the delegate.
            log.warn("Negative block number! - blockNum=" + blockNum, new Object[0]);
        }
        return cachedBlock;
    }

    @Override
    public String toString() {
        return "BlockLookupCache[" + this.weakCache + this.strongCache + "]";
    }

}
