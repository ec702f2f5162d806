/*
 * Spreads one source block manifest over several SourceBlockManifest files, each wrapped in a
 * Pointer that covers a range of block numbers from its initial block number. Lookups go to the
 * pointer owning the block or overall record number. New block numbers always come from the latest
 * pointer. An optional BlockLookupCache is cleared, closed or deleted right after the manifests
 * are.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugRuntimeException;

import java.io.IOException;

/**
 * Wrapper class for multiple SourceBlockManifests.
 */
public final class MultiSourceBlockManifest extends MultiBlockManifest<ISourceBlockManifest> implements
        ISourceBlockManifest {

    /**
     * Optional; while it is null, reset, close and delete act on the manifests alone.
     */
    private BlockLookupCache blockLookupCache;

    public MultiSourceBlockManifest(String manifestPath) {
        super(manifestPath);
    }

    public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
        this.blockLookupCache = blockLookupCache;
    }

    @Override
    public final synchronized void reset() throws IOException {
        super.reset();
        if (blockLookupCache != null) {
            blockLookupCache.clear();
        }
    }

    @Override
    public final void close() {
        super.close();
        if (blockLookupCache != null) {
            blockLookupCache.close();
        }
    }

    @Override
    public final synchronized boolean delete() {
        // The result reports only whether the manifests were deleted; the cache deletion's outcome
        // is not returned.
        boolean deleted = super.delete();
        if (blockLookupCache != null) {
            blockLookupCache.delete();
        }
        return deleted;
    }

    @Override
    protected final Pointer newPointer(long initialBlockNumber, String manifestPath) {
        // Each pointer's manifest is a file named cpbmf under the path given for that pointer,
        // numbered from its initial block number.
        ISourceBlockManifest blockManifest = new SourceBlockManifest(manifestPath + "/" + "cpbmf", initialBlockNumber);
        return new Pointer(manifestPath, initialBlockNumber, blockManifest);
    }

    public final synchronized long getNewBlockNum() throws IOException {
        // Numbering continues in the newest sub-manifest. Having no latest pointer is treated as
        // an internal error, not as an empty manifest.
        Pointer latestPointer = getOpenLatestPointer();
        if (latestPointer == null) {
            throw new DebugRuntimeException("getNewBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);
        }
        return latestPointer.blockManifest.getNewBlockNum();
    }

    public final synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null) {
            return pointer.blockManifest.getSourceBlock(blockNumber);
        } else {
            // A block number that no open pointer covers is logged and yields null rather than an
            // exception.
            logNullPointer("getSourceBlock(): blockNumber=" + blockNumber);
            return null;
        }
    }

    public final synchronized SourceBlock getSourceBlockForRecordNum(long overallRecordNum) throws IOException {
        // The sub-manifest is asked with the record number local to its pointer, not the overall
        // number.
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getSourceBlockForRecordNum(recordLocator.recordNumberInPointer);
    }

    /**
     * Get the total number of skipped blocks in this manifest
     */
    public final synchronized long getNumSkipped() throws IOException {
        Pointer[] pointers = getOpenCopyOfPointers();
        long numSkipped = 0;

        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            // Only SourceBlockManifest instances report skipped blocks; any other implementation
            // adds nothing to the sum.
            if (pointer.blockManifest instanceof SourceBlockManifest) {
                numSkipped += ((SourceBlockManifest) pointer.blockManifest).getNumSkipped();
            }
        }

        return numSkipped;
    }
}
