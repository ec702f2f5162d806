/*
 * Offers lookups by block number over a manifest spread across silos, so callers need not know
 * which silo holds a given block.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * The block manifest of an archive, split across silos (MultiSourceBlockManifest on the source, the block archive on
 * the destination).
 */
public interface IMultiBlockManifest extends IBlockManifest {

    boolean containsBlock(long blockNumber) throws IOException;

    BlockRecord getBlockRecord(long blockNumber) throws IOException;

    long getNumSlots() throws IOException;
}
