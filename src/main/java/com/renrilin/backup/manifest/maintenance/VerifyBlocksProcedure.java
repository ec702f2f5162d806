/*
 * Sorts block numbers into good and bad, one per execute call, by checking whether the manifest
 * still holds a live record for each. Two long-lived caches remember verdicts across runs so that
 * repeated numbers skip the manifest lookup, while myGoodBlocks and myBadBlocks hold only the
 * current run's verdicts. resetMyBlocks starts a run by clearing the per-run sets and the stored
 * exception and by setting the commit flag and result; reset also empties the shared caches. The
 * procedure is then handed to a Trove forEach, and its getters are read afterwards.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.manifest.ITransactionLog;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

/**
 * A Trove procedure for checking the validity of blocks (are there index records for each block or does the archive
 * contain the block). The procedure determines validity by consulting the in-memory caches or looking up blockIndexs
 * file/or block directory.
 * 
 * This procedure is not threadsafe. Either wrap it in a ThreadLocal or ensure that execute() is only called by a single
 * thread.
 * 
 * The maximum size of the caches is FIXED and cannot be configured!
 */
public class VerifyBlocksProcedure implements TLongProcedure {

    private static final Logger log = LoggerFactory.getLogger(VerifyBlocksProcedure.class);

    // The point at which caches begin shrinking
    private static final int MAX_NUM_BLOCKS = 500000;
    private static final int INITIAL_CAP_GOOD = 100000;
    private static final int INITIAL_CAP_BAD = 100;
    /**
     * Shrink target of 400000 entries, which is 80% of MAX_NUM_BLOCKS.
     */
    private static final int THRESHOLD = MAX_NUM_BLOCKS * 4 / 5;

    private final boolean isSourceManifest;
    private final GoodCache goodBlocksCache;
    private final BadCache badBlocksCache;
    private final ITransactionLog txLog;
    private final IMultiBlockManifest bmf;
    private final GoodCache myGoodBlocks;
    private final BadCache myBadBlocks;
    /**
     * Holds the failure that stopped the last execute call; only resetMyBlocks clears it.
     */
    private Exception exception;
    private final Control control;
    /**
     * When true and the manifest is not a source manifest, each null or removed block is logged as
     * a BlockRemoved transaction.
     */
    private boolean commit;
    private final String logTag;
    private VerifyBlocksResult result;

    public VerifyBlocksProcedure(boolean isSourceManifest, IMultiBlockManifest bmf, ITransactionLog txLog,
            Control control, float blockCacheLoadFactor, String logTag) {
        // A load factor of exactly zero becomes 0.8; any other value is passed through unchanged.
        if (blockCacheLoadFactor == 0) {
            blockCacheLoadFactor = 0.8f;
        }
        this.isSourceManifest = isSourceManifest;
        this.control = control;
        this.txLog = txLog;
        this.bmf = bmf;
        this.goodBlocksCache = new GoodCache("AllGoodBlocks", INITIAL_CAP_GOOD, blockCacheLoadFactor);
        this.badBlocksCache = new BadCache(INITIAL_CAP_BAD, blockCacheLoadFactor);
        this.myGoodBlocks = new GoodCache("MyGoodBlocks", INITIAL_CAP_GOOD, blockCacheLoadFactor);
        this.myBadBlocks = new BadCache(INITIAL_CAP_BAD, blockCacheLoadFactor);
        this.logTag = logTag;
    }

    public void reset() {
        this.resetMyBlocks(false, -1, null);
        this.goodBlocksCache.clear();
        this.badBlocksCache.clear();
    }

    public void resetMyBlocks(boolean commit, int numBlocks, VerifyBlocksResult result) {
        this.myGoodBlocks.clear();
        this.result = result;
        if (numBlocks > 0) {
            // Presizes only for a positive count, so reset's -1 skips it.
            this.myGoodBlocks.ensureCapacity(numBlocks);
        }
        this.myBadBlocks.clear();
        this.exception = null;
        this.commit = commit;
    }

    /**
     * The only block numbers and md5s that verified. SourceBlocks will have their strongMd5 populated. BackupBlocks,
     * VirtualBlocks, and Removed BlockRecords will be stored as null
     */
    public TLongObjectHashMap<byte[]> getMyGoodBlocks() {
        return this.myGoodBlocks;
    }

    /**
     * Counts the shared cache across all runs, not the current run's bad set.
     */
    public int getNumBadBlocks() {
        return this.badBlocksCache.size();
    }

    /**
     * The block numbers that failed verification.
     */
    public TLongHashSet getMyBadBlocks() {
        return this.myBadBlocks;
    }

    /**
     * If an exception occurred during procedure execution, contains exception. Null on successful execution
     */
    public Exception getException() {
        return this.exception;
    }

    public boolean execute(long blockNumber) {
        try {
            // Runs before any lookup, so a throwing control check becomes the stored exception and
            // a false return.
            this.control.check();
            // contains is tested before get because a cached checksum may be null, and get alone
            // cannot tell a miss from a null value.
            if (this.goodBlocksCache.contains(blockNumber)) {
                this.myGoodBlocks.put(blockNumber, this.goodBlocksCache.get(blockNumber));
                return true;
            } else if (this.badBlocksCache.contains(blockNumber)) {
                this.myBadBlocks.add(blockNumber);
                return true;
            }

            BlockRecord block;
            if (this.bmf instanceof MultiBlockArchive) {
                block = ((MultiBlockArchive) this.bmf).getBackupBlock(blockNumber);
            } else {
                block = this.bmf.getBlockRecordIndex(blockNumber);
            }

            if (block == null || block.isRemoved()) {
                if (log.isTraceEnabled()) {
                    log.trace("BLOCK INVALID! Null or removed! blockNumber=" + blockNumber + ", block=" + block + ", "
                            + this.logTag, new Object[0]);
                }
                // Only a missing record forces a full sync; a record marked removed does not.
                if (block == null && this.result != null) {
                    this.result.setForceFullSync(true);
                }
                if (this.commit && !this.isSourceManifest) { // block is missing from archive - remove index record
                    this.txLog.commitTransaction(new BlockRemoved(System.currentTimeMillis(), blockNumber));
                }
                addBadBlock(blockNumber);
            } else {
                // Only SourceBlocks carry checksum bytes; every other record type is cached with a
                // null value.
                byte[] sourceMd5 = (block instanceof SourceBlock) ? ((SourceBlock) block).getSourceStrongChecksum()
                        .array() : null;
                addGoodBlock(blockNumber, sourceMd5);
            }
            return true;
        } catch (Exception e) {
            // Returning false halts Trove iteration, so the remaining block numbers go unchecked.
            this.exception = e;
            return false;
        }
    }

    /**
     * Records the verdict both in the shared cache for later runs and in this run's result set.
     */
    private void addGoodBlock(long blockNumber, byte[] sourceMd5) {
        this.goodBlocksCache.put(blockNumber, sourceMd5);
        this.myGoodBlocks.put(blockNumber, sourceMd5);
    }

    private void addBadBlock(long blockNumber) {
        this.badBlocksCache.add(blockNumber);
        this.myBadBlocks.add(blockNumber);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("VerifyBlocksProcedure[");
        buffer.append("isSourceManifest = ").append(this.isSourceManifest);
        buffer.append(", #goodBlocks = ").append(this.goodBlocksCache.size());
        buffer.append(", #myGoodBlocks = ").append(this.myGoodBlocks.size());
        buffer.append(", #badBlocks = ").append(this.badBlocksCache.size());
        buffer.append(", #myBadBlocks = ").append(this.myBadBlocks.size());
        buffer.append(", e = ").append(this.exception);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Map from block number to checksum bytes; myGoodBlocks uses the same class, so per-run
     * results shrink too.
     */
    private static final class GoodCache extends TLongObjectHashMap<byte[]> {

        private final String name;

        GoodCache(String name, int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
            this.name = name;
        }

        @Override
        public byte[] put(long key, byte[] value) {
            checkCapacity();
            return super.put(key, value);
        }

        private void checkCapacity() {
            // Trimming runs before the put, so it starts once size reaches 500001: numToRemove is
            // then 100001, and the first 100002 entries in iteration order are dropped, leaving
            // 399999 before the new entry goes in.
            if (size() > MAX_NUM_BLOCKS) { // shrink to 80% of max
                final int numToRemove = size() - THRESHOLD;
                if (log.isTraceEnabled()) {
                    log.trace("VPB:: Shrinking " + this.name + " - size=" + size() + ", numToRemove=" + numToRemove
                            + ", THRESHOLD=" + THRESHOLD, new Object[0]);
                }

                retainEntries(new TLongObjectProcedure<byte[]>() {

                    private int count;

                    @Override
                    public boolean execute(long key, byte[] value) {
                        // Compares the count before incrementing, so entries with counts 0 through
                        // numToRemove fail the test and are removed.
                        return this.count++ > numToRemove;
                    }
                });

                if (log.isTraceEnabled()) {
                    log.trace("BLC:: Done shrinking " + this.name + " - size=" + size(), new Object[0]);
                }
            }
        }
    }

    /**
     * Set of block numbers that stops growing at MAX_NUM_BLOCKS.
     */
    private static final class BadCache extends TLongHashSet {

        BadCache(int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
        }

        @Override
        public boolean add(long val) {
            // Once the set reaches 500000, add returns false and the number is silently not
            // recorded, so later lookups of it miss this cache.
            if (size() < MAX_NUM_BLOCKS) {
                return super.add(val);
            } else {
                return false;
            }
        }
    }

}
