/*
 * Bounded, synchronized map from block number to the serialized bytes of an ExistingBlock, created
 * lazily on first use and dropped entirely by clear(). Blocks are stored through getCacheBytes and
 * rebuilt as new ExistingBlock objects on each get. Once the map reaches maxEntries, addToCache
 * first trims it to about threshold entries (loadFactor times maxEntries) before inserting.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;

class StrongCache {
    
    private static final Logger log = LoggerFactory.getLogger(StrongCache.class, "BLC:: ");
    
    private final float loadFactor;
    private final int maxEntries;
    private final int threshold;
    
    private TLongObjectHashMap<byte[]> cache;
    
    /**
     * Slack added to maxEntries when sizing the map in initCache.
     */
    private static int FLEX = 500;
    
    public StrongCache(float loadFactor, int maxEntries) {
        this.loadFactor = loadFactor;
        this.maxEntries = maxEntries;
        this.threshold = (int) (loadFactor * maxEntries);
    }
    
    private void initCache() {
        if (cache == null) {
            cache = new TLongObjectHashMap<byte[]>(maxEntries + FLEX, loadFactor);
        }
    }
    
    /**
     * Creates the map if needed and empties it when numBlocks is at least maxEntries; smaller
     * seedings keep the existing entries.
     */
    synchronized void initSeeding(int numBlocks) {
        initCache();
        if (numBlocks >= maxEntries) {
            cache.clear();
        }
    }
    
    synchronized int size() {
        return cache == null ? 0 : cache.size();
    }
    
    private void checkCapacity() {
        if (cache.size() >= maxEntries) {
            // With maxEntries 1000 and loadFactor 0.75, threshold is 750; at size 1000 numToRemove
            // is 250, and because execute returns false for counts 0 through 250, 251 entries are
            // dropped, leaving 749. Which entries go depends on the map's iteration order, not on
            // their age.
            final int numToRemove = cache.size() - threshold;
            if (log.isTraceEnabled()) {
                log.trace("Shrinking strong block cache - size=" + cache.size() + ", numToRemove=" + numToRemove + ", THRESHOLD=" + threshold);
            }
            cache.retainEntries(new TLongObjectProcedure<byte[]>() {
                private int count;
                
                @Override
                public boolean execute(long a, byte[] b) {
                    return count++ > numToRemove;
                }
            });
            if (log.isTraceEnabled()) {
                log.trace("Done shrinking strong block cache - size=" + cache.size());
            }
        }
    }
    
    synchronized ExistingBlock addToCache(long blockNumber, int blockSize, MD5Value strongChecksum) {
        initCache();
        
        checkCapacity();
        
        ExistingBlock block = new ExistingBlock(blockNumber, blockSize, strongChecksum);
        cache.put(blockNumber, block.getCacheBytes());
        return block;
    }
    
    synchronized ExistingBlock get(long blockNumber) {
        // Even a lookup creates the map, so get after clear() returns null rather than failing.
        initCache();
        
        byte[] bytes = cache.get(blockNumber);
        return (bytes != null ? new ExistingBlock(blockNumber, bytes) : null);
    }
    
    synchronized void clear() {
        // Releases the whole map; the next add, get or initSeeding creates a fresh one, and size()
        // reports 0 meanwhile.
        this.cache = null;
    }
    
    @Override
    public synchronized String toString() {
        TLongObjectHashMap<byte[]> ref = this.cache;
        return "StrongCache [cache.size()=" + (ref != null ? ref.size() : "null") + "]";
    }
    
}
