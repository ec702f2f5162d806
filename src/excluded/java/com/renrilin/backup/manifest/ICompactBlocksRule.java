/*
 * Policy that decides per block silo, given compaction stats, whether to compact, and reports a
 * checksum-blocks flag.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.target.BlockSilo;

import java.io.IOException;

public interface ICompactBlocksRule {
    BlockSilo.ShouldCompactResult shouldCompact(BlockSilo silo, CompactStats compaction) throws IOException;

    boolean isChecksumBlocks();
}
