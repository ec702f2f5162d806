package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.target.BlockArchive;

import java.io.IOException;

/**
 * Details about how compact blocks will happen.
 */
public interface ICompactBlocksRule {

    /**
     * Decides for one block archive whether compaction should run, given the stats gathered so
     * far.
     */
    BlockArchive.ShouldCompactResult shouldCompact(BlockArchive blockArchive, CompactStats compactStats) throws IOException;

    public boolean isChecksumBlocks();

}
