/*
 * Walks the block numbers of the previous version in order and hands out the next block expected
 * in the new data. Block details are loaded into the lookup cache in batches of 5000, ahead of the
 * read index. When the caller has lost track, getNextBlock(long) resyncs only after two blocks
 * match one after another in the old order.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.source.BlockLookupCache;
import com.renrilin.backup.manifest.source.ExistingBlock;

import java.io.IOException;
import java.util.Arrays;

public final class ExistingBlocks {

    private static final int BATCH_SIZE = 5000;

    private final BlockLookupCache blockLookupCache;

    /**
     * index points at the entry getNextBlock returns next.
     */
    private final long[] previousBlockList;
    private int index;
    /**
     * A pending resync: the index to jump to and the block number that must match next to confirm
     * it; -1 when none is pending.
     */
    private int tempIndex = -1;
    private long expectedBlockNum = -1;
    private int nextLoadIndex = 0;

    public ExistingBlocks(final BlockLookupCache blockLookupCache, final long[] latestBlockList) throws IOException,
            InterruptedException {
        this.blockLookupCache = blockLookupCache;
        this.previousBlockList = latestBlockList;

        loadBatch();
    }

    private void loadBatch() throws IOException, InterruptedException {
        if (previousBlockList.length > 0) {
            final int numLoaded = blockLookupCache.loadExistingBlocks(previousBlockList, index, BATCH_SIZE);
            // Marks the end of the loaded range, so getNextBlock reloads from index once it passes
            // it.
            nextLoadIndex = index + numLoaded;
        }
    }

    public final boolean hasExistingBlocks() {
        return previousBlockList.length > 0;
    }

    /**
     * Example with [10, 11, 12, 13]: a match of 11 sets tempIndex 3 and expectedBlockNum 12 and
     * returns null; if 12 matches next, index jumps to 3 and block 13 is returned.
     */
    ExistingBlock getNextBlock(final long blockNumber) throws IOException, InterruptedException {
        if (expectedBlockNum == blockNumber) {
            index = tempIndex;
            tempIndex = -1;
            expectedBlockNum = -1;
            return getNextBlock();
        }

        final long[] prev = this.previousBlockList;
        final int len = prev.length;
        // Only entries from index onward are searched.
        for (int i = this.index; i < len; i++) {
            final long existingBlockNumber = prev[i];
            if (existingBlockNumber == blockNumber) {
                tempIndex = i + 2;
                final int nextInd = i + 1;
                if (len > nextInd) {
                    expectedBlockNum = prev[nextInd];
                } else {
                    expectedBlockNum = -1;
                }
                return null;
            }
        }

        return null;
    }

    ExistingBlock getNextBlock() throws IOException, InterruptedException {
        // Returns null once the list is used up, and always for an empty list.
        if (previousBlockList.length > index) {
            if (index >= nextLoadIndex) {
                loadBatch();
            }
            final long blockNum = previousBlockList[index++];
            return blockLookupCache.getExistingBlock(blockNum);
        }
        return null;
    }

    @Override
    public String toString() {
        return "ExistingBlocks [blockLookupCache=" + blockLookupCache + ", expectedBlockNum=" + expectedBlockNum +
                ", index=" + index + ", previousBlockList=" + Arrays.toString(previousBlockList) + ", tempIndex=" +
                tempIndex + ", nextLoadIndex=" + nextLoadIndex + "]";
    }
}
