package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.target.BlockArchive;
import com.renrilin.backup.manifest.target.BlockSilo;

import java.io.IOException;

/**
 * Details about how compact blocks will happen.
 */
public interface ICompactBlocksRule {

    /**
     * Decides for one block archive whether compaction should run, given the stats gathered so
     * far.
     */
    default BlockArchive.ShouldCompactResult shouldCompact(BlockArchive blockArchive, CompactStats compactStats) throws IOException {
        throw new UnsupportedOperationException("not a rule for a block archive: " + this);
    }

    /** The same decision for one silo of a multi-silo archive (BlockSilo's rules). */
    default BlockSilo.ShouldCompactResult shouldCompact(BlockSilo silo, CompactStats compactStats) throws IOException {
        throw new UnsupportedOperationException("not a rule for a block silo: " + this);
    }

    public boolean isChecksumBlocks();

}
