/*
 * Holds an in-memory WeakIndex from weak checksums to candidate blocks and builds it on demand,
 * either from a file saved by an earlier persist or by scanning every record the delegate reports.
 * The reindex flag guards use: it stays true until buildIndex finishes and is set again by
 * clear(), and while it is true lookups fail with IllegalStateException and additions are ignored.
 * Another thread can stop a build through interruptInitialization, which makes ensureInitialized
 * throw InterruptedException and discard the partial index.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.manifest.IBlockLookupCacheDelegate;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

class WeakCache {
    
    @PropertyContainer
    static class TestConfig {
        /**
         * Read once per instance into initDelaySeconds; a positive value adds that many seconds of
         * interruptible sleep to each build.
         */
        @Property(name = "c42.weak.cache.init.delay.seconds", defaultValue = "0", requiresRestart = true)
        @PropertyDescription("FOR TESTING ONLY: delay weak cache initialization")
        public static IntProperty BLOCK_CACHE_INIT_DELAY_SECONDS = IntProperty.create();
    }

    private static final Logger log = LoggerFactory.getLogger(WeakCache.class, "BLC:: ");
    
    /**
     * Set by a successful persist, cleared by deleteFromDisk and by the first build that checks
     * it, so a saved file is loaded at most once.
     */
    private boolean persisted;
    private final String persistPath;
    private boolean reindex = true;
    private final float loadFactor;
    private WeakIndex index;
    
    private final BlockLookupCache blockLookupCache;
    private final IThrottlerInstance throttler;
    private final IBlockLookupCacheDelegate delegate;
    private final FileUtilityService fileUtilityService;
    /**
     * Set true at the start of each build in ensureInitialized and cleared by
     * interruptInitialization; the record scan and the test delay stop as soon as it is false.
     */
    private final AtomicBoolean continueLoading = new AtomicBoolean(true);
    
    private final int initDelaySeconds = TestConfig.BLOCK_CACHE_INIT_DELAY_SECONDS.getValueAsPrimitive();
    
    WeakCache(BlockLookupCache blockLookupCache, String persistPath, float loadFactor,
            IThrottlerInstance throttler, IBlockLookupCacheDelegate delegate, FileUtilityService fileUtilityService) {
        this.persistPath = persistPath;
        this.loadFactor = loadFactor;
        this.blockLookupCache = blockLookupCache;
        this.throttler = throttler;
        this.delegate = delegate;
        this.fileUtilityService = fileUtilityService;
        
        if (initDelaySeconds > 0) {
            log.error("{} is set to {} -- this setting should be removed except when testing", TestConfig.BLOCK_CACHE_INIT_DELAY_SECONDS.getPropertyName(), initDelaySeconds);
        }
    }
    
    boolean isPersistedToDisk() {
        return persisted;
    }
    
    boolean needsReindex() {
        return reindex;
    }
    
    void deleteFromDisk() {
        File file = fileUtilityService.newFile(persistPath);
        // persisted is reset even if the delete fails, so a leftover file is not loaded again.
        if (file.exists() && !file.delete()) {
            log.warn("BlockLookupCache.WeakCache.delete() failed: {}", file);
        }
        persisted = false;
    }
    
    void persistToDiskAndThenClear() {
        // Only a fully built index is written; either way the in-memory index is cleared
        // afterwards, which leaves reindex true.
        if (index != null && !reindex) {
            long start = System.currentTimeMillis();
            persisted = index.persist(persistPath);
            if (persisted) {
                log.info("Done persisting weak index - time(ms)=" + (System.currentTimeMillis() - start) + ", index.size=" + index.size() + ", persistPath=" + persistPath + ", " + blockLookupCache);
            }
        }
        clear();
    }
    
    void clear() {
        if (index != null) {
            index.clear();
        }
        index = null;
        reindex = true;
    }
    
    void ensureInitialized() throws IOException, InterruptedException {
        if (!indexIsInitialized()) {
            // Resets any earlier interruption so that a new build is not stopped at once by a
            // stale request.
            continueLoading.set(true);
            buildIndex();
        }
    }
    
    void interruptInitialization() {
        // compareAndSet makes only the first request per build log and take effect.
        if (continueLoading.compareAndSet(true, false)) {
            log.info("Requested interruption of weak cache loading");
        }
    }
    
    void addToIndex(long blockNumber, int sourceWeakChecksum, int blockSize, MD5Value sourceStrongChecksum) {
        // Before the index is built, or after clear(), new blocks are not recorded.
        if (reindex) {
            return;
        }
        
        index.addToIndex(sourceWeakChecksum, blockNumber, blockSize, sourceStrongChecksum);
    }
    
    boolean containsWeak(int weakChecksum, int blockSize) {
        Preconditions.checkState(indexIsInitialized(), "weak index not initialized");
        return index.containsWeak(weakChecksum, blockSize);
    }
    
    Object getValues(int weakChecksum) {
        Preconditions.checkState(indexIsInitialized(), "weak index not initialized");
        return index.getValues(weakChecksum);
    }
    
    private boolean indexIsInitialized() {
        return !reindex && index != null;
    }
    
    private void buildIndex() throws IOException, InterruptedException {
        try {
            long numRecords = delegate.getNumRecords();
            Stopwatch st = new Stopwatch();
            int defaultCap = 100000;
            // The starting capacity is numRecords capped at 2,500,000 and raised to at least
            // 100,000: 50,000 records give 100,000, 300,000 give 300,000 and 4,000,000 give
            // 2,500,000.
            long maxStartCap = Math.min(numRecords, 2500000);
            int initCap = (int) (maxStartCap > defaultCap ? maxStartCap : defaultCap);
            
            log.info("Start building weak index..." +
                    "numRecords=" + numRecords +
                    ", persisted=" + persisted +
                    ", loadFactor=" + loadFactor +
                    ", maxStartCap=" + maxStartCap +
                    ", initCap=" + initCap +
                    ", " + blockLookupCache);
            
            WeakIndex i = createWeakIndex(initCap, loadFactor);
            // The index is published before it is filled, but reindex stays true, so readers
            // reject it until the build succeeds.
            this.index = i;
            
            boolean loaded = false;
            // The saved file is tried only when the delegate has records; an empty loaded index
            // counts as a failed load, and persisted is cleared so the same file is not tried
            // twice.
            if (numRecords > 0 && persisted) {
                log.info("Loading weak index from PERSIST file. " + blockLookupCache);
                loaded = i.load(persistPath);
                if (i.size() == 0) {
                    loaded = false;
                }
                persisted = false;
            }
            if (!loaded) {
                buildIndexFromBMF(numRecords, i);
            }
            
            if (initDelaySeconds > 0) {
                log.warn("delaying weak cache reindex by {} seconds", initDelaySeconds);
                // Ten 100 ms sleeps per configured second, checking continueLoading each time, so
                // an interruption ends the delay within about 100 ms.
                for (int x = 0; x < initDelaySeconds * 10 && continueLoading.get(); x++) {
                    Thread.sleep(100L);
                }
            }
            
            // Also catches a scan that buildIndexFromBMF left early, because that loop only stops
            // on continueLoading.
            if (!continueLoading.get()) {
                log.info("Interrupted while building weak index! time(ms)=" + st.stop() + ", " + blockLookupCache);
                throw new InterruptedException();
            }
            
            // only flip this flag as the last statement if nothing exploded earlier in the method.
            reindex = false;
            log.info("Done building weak index! time(ms)=" + st.stop() + ", index size=" + i.size() + ", " + blockLookupCache);
        } catch (IOException e) {
            // Every failure path clears the partial index and sets reindex, so the next
            // ensureInitialized rebuilds from scratch; unexpected exceptions are wrapped in a
            // DebugRuntimeException.
            clear();
            throw e;
        } catch (InterruptedException e) {
            clear();
            throw e;
        } catch (Exception e) {
            clear();
            throw new DebugRuntimeException("Unexpected Exception building BlockLookupCache! " + this + ", " + e, e);
        }
    }
    
    private void buildIndexFromBMF(long numRecords, WeakIndex i) throws IOException {
        log.info("Building weak index from BMF file. {}", blockLookupCache);
        for (long recordNum = 0; recordNum < numRecords && continueLoading.get(); recordNum++) {
            SourceBlock block = delegate.getSourceBlockForRecordNum(recordNum);
            // Removed blocks are skipped, but the throttle still runs once for every record read.
            if (!block.isRemoved()) {
                i.addToIndex(block.getSourceWeakChecksum(), block.getBlockNumber(), 
                        block.getSourceLength(), block.getSourceStrongChecksum());
            }
            throttler.throttle();
        }
    }
    
    /**
     * buildIndex obtains its index here; the method is package-visible and not final, so a
     * subclass in this package can supply a different WeakIndex.
     */
    WeakIndex createWeakIndex(int initialCapacity, float loadFactor) {
        return new WeakIndex(initialCapacity, loadFactor);
    }
    
    @Override
    public String toString() {
        return "WeakCache [index=" + index + ", persistPath=" + persistPath + ", persisted=" + persisted + ", reindex=" + reindex + "]";
    }
    
}
